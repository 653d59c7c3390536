/*
 * Converts between Geolatte geometries and WKB that holds no SRID. fromWkb parses with DmWkbParser
 * and takes the SRID as a separate argument. toWkb writes through a PostGIS EWKB v1 dialect whose
 * visitor never emits the SRID. Both directions use the same Z and M type-code flags, so
 * dimensions survive a round trip.
 */
package org.geolatte.geom.codec;

import org.geolatte.geom.ByteBuffer;
import org.geolatte.geom.ByteOrder;
import org.geolatte.geom.Geometry;
import org.geolatte.geom.Position;

/**
 * <p>Reads and writes the WKB of a SYSGEO2.ST_GEOMETRY value: PostGIS's EWKB v1 layout, the Z
 * flag 0x80000000 and the M flag 0x40000000 in each type code, and no SRID, which travels beside
 * the WKB.</p>
 */
public final class DmWkb {

	private DmWkb() {
	}

	/**
	 * Decodes the WKB with a {@link DmWkbParser} whose CRS comes from the given SRID.
	 *
	 * @param srid the SRID stored beside the WKB
	 * @param wkb the WKB bytes
	 *
	 * @return the geometry
	 */
	public static Geometry<?> fromWkb(int srid, byte[] wkb) {
		DmWkbParser<Position> parser = new DmWkbParser<>( PostgisWkbV1Dialect.INSTANCE, ByteBuffer.from( wkb ), null );
		// The bytes hold no SRID, so it has to reach the parser before parse builds the geometry.
		parser.setSrid( srid );
		return parser.parse();
	}

	/**
	 * Encodes the geometry in little-endian byte order, leaving its SRID out.
	 */
	public static byte[] toWkb(Geometry<?> geometry) {
		return encode( geometry ).toByteArray();
	}

	private static <P extends Position> ByteBuffer encode(Geometry<P> geometry) {
		BaseWkbVisitor<P> visitor = NoSridDialect.INSTANCE.mkVisitor( geometry, ByteOrder.NDR );
		geometry.accept( visitor );
		return visitor.result();
	}

	/**
	 * The PostGIS EWKB v1 dialect, less the SRID it writes whenever the SRID is above 0.
	 */
	private static class NoSridDialect extends PostgisWkbV1Dialect {

		static final NoSridDialect INSTANCE = new NoSridDialect();

		@Override
		protected <P extends Position> int extraHeaderSize(Geometry<P> geom) {
			// No room is reserved for the four SRID bytes, matching the header that the visitor
			// below writes.
			return 0;
		}

		@Override
		<P extends Position> BaseWkbVisitor<P> mkVisitor(Geometry<P> geom, ByteOrder bo) {
			return new BaseWkbVisitor<P>( mkByteBuffer( geom, bo ), this ) {
				@Override
				protected void writeTypeCodeAndSrid(Geometry<P> geometry, ByteBuffer output) {
					// Flags are ORed onto the base code: a POINT ZM, base code 1, becomes
					// 0xC0000001, and the SRID flag 0x20000000 is never set.
					long typeCode = dialect().geometryTypeCode( geometry );
					if ( geometry.hasM() ) {
						typeCode |= PostgisWkbTypeMasks.M_FLAG;
					}
					if ( geometry.hasZ() ) {
						typeCode |= PostgisWkbTypeMasks.Z_FLAG;
					}
					output.putUInt( typeCode );
				}
			};
		}
	}
}
