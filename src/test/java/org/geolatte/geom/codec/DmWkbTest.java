/*
 * Tests DmWkb against Geolatte's own codecs. WKB that the PostGIS EWKB v1 writer makes from WKT
 * without SRID must parse to the expected geometry, carrying the SRID given separately. Bytes from
 * DmWkb.toWkb must parse back equal and must not have the SRID flag set.
 */
package org.geolatte.geom.codec;

import org.geolatte.geom.Geometry;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * DmWkbParser through DmWkb, on WKB that PostGIS's EWKB v1 writer makes without SRID, and DmWkb's
 * writer read back by the parser.
 */
public class DmWkbTest {

	/**
	 * Writes the geometry as PostGIS EWKB v1 with no SRID (the Z and M flags stay), then reads it
	 * with the given SRID.
	 */
	private static Geometry<?> parse(String wkt, int srid) {
		// The WKT carries no SRID, so the PostGIS writer leaves out both the SRID and its flag,
		// which gives the layout DmWkb reads.
		byte[] wkb = Wkb.toWkb( Wkt.fromWkt( wkt ), Wkb.Dialect.POSTGIS_EWKB_1 ).toByteArray();
		return DmWkb.fromWkb( srid, wkb );
	}

	private static void assertGeometry(String expectedEwkt, Geometry<?> actual) {
		Geometry<?> expected = Wkt.fromWkt( expectedEwkt );
		// Each property is asserted on its own, so a failure shows whether the text, the SRID, the
		// dimensions or full equality differs.
		assertEquals( Wkt.toWkt( expected ), Wkt.toWkt( actual ) );
		assertEquals( expected.getSRID(), actual.getSRID() );
		assertEquals( expected.hasZ(), actual.hasZ() );
		assertEquals( expected.hasM(), actual.hasM() );
		assertEquals( expected, actual );
	}

	@Test
	public void parsesDimensionsFromTheTypeCodeFlagsAndTheSridFromSetSrid() {
		assertGeometry( "SRID=4326;POINT(1 2)", parse( "POINT(1 2)", 4326 ) );
		assertGeometry( "SRID=4326;LINESTRING Z(0 0 1,1 1 2)", parse( "LINESTRING Z(0 0 1, 1 1 2)", 4326 ) );
		assertGeometry( "SRID=3857;POINT M(1 2 7)", parse( "POINT M(1 2 7)", 3857 ) );
		assertGeometry(
				"SRID=4326;POLYGON ZM((0 0 1 5,4 0 1 6,4 4 1 7,0 0 1 5))",
				parse( "POLYGON ZM((0 0 1 5, 4 0 1 6, 4 4 1 7, 0 0 1 5))", 4326 )
		);
	}

	@Test
	public void anSridThatNoRegistryKnowsStillGivesAGeometry() {
		assertGeometry( "SRID=987654;POINT(3 4)", parse( "POINT(3 4)", 987654 ) );
	}

	@Test
	public void collectionMembersCarryingFlagsTakeTheOuterCrs() {
		Geometry<?> collection = parse( "GEOMETRYCOLLECTION Z(POINT Z(1 2 3), LINESTRING Z(0 0 0, 1 1 1))", 4326 );
		assertGeometry( "SRID=4326;GEOMETRYCOLLECTION Z(POINT Z(1 2 3),LINESTRING Z(0 0 0,1 1 1))", collection );
		assertEquals( 4326, ( (org.geolatte.geom.GeometryCollection<?>) collection ).getGeometryN( 1 ).getSRID() );
	}

	@Test
	public void writerThenParserGivesAnEqualGeometry() {
		String[] ewkts = {
				"POINT(1 2)",
				"SRID=4326;MULTIPOLYGON(((0 0,4 0,4 4,0 0)),((10 10,12 10,12 12,10 10)))",
				"SRID=4326;LINESTRING Z(0 0 1,1 1 2)",
				"SRID=31370;POINT M(1 2 7)",
				"SRID=4326;GEOMETRYCOLLECTION ZM(POINT ZM(1 2 3 4),LINESTRING ZM(0 0 0 0,1 1 1 1))"
		};
		for ( String ewkt : ewkts ) {
			Geometry<?> geometry = Wkt.fromWkt( ewkt );
			byte[] wkb = DmWkb.toWkb( geometry );
			// toWkb writes little-endian, so the type code is bytes 1 to 4 read low byte first;
			// byte 0 is the byte-order marker.
			int typeCode = ( wkb[1] & 0xFF ) | ( wkb[2] & 0xFF ) << 8 | ( wkb[3] & 0xFF ) << 16 | ( wkb[4] & 0xFF ) << 24;
			assertTrue( ewkt, ( typeCode & 0x20000000 ) == 0 );
			// The SRID is passed beside the bytes, as it comes from a column; for the plain
			// POINT(1 2) it is 0.
			assertGeometry( ewkt, DmWkb.fromWkb( geometry.getSRID(), wkb ) );
		}
	}
}
