package org.geolatte.geom.codec;

import org.geolatte.geom.ByteBuffer;
import org.geolatte.geom.Position;
import org.geolatte.geom.codec.support.GeometryBuilder;
import org.geolatte.geom.crs.CoordinateReferenceSystem;
import org.geolatte.geom.crs.CoordinateReferenceSystems;
import org.geolatte.geom.crs.CrsRegistry;
import org.geolatte.geom.crs.Unit;

/**
 * <p>Parses a WKB into a Geometry, deriving the CRS from the configured SRID and the Z/M flags of the type code.</p>
 */


public class DmWkbParser<P extends Position> extends PostgisWkbParser<P> {


    private boolean crsRead = false;


    private int defaultSrid = 0;




    DmWkbParser(WkbDialect dialect, ByteBuffer buffer, CoordinateReferenceSystem<P> crs) {
        super(dialect, buffer, crs);
    }

    /**
     * Sets the SRID used to determine the CRS of the parsed geometry
     *
     * @param defaultValue the SRID to be used
     */
    public void setSrid(int defaultValue) {
        this.defaultSrid = defaultValue;
    }


    protected GeometryBuilder parseWkbType() {
        long tpe = buffer.getUInt();
        gtype = dialect.parseType(tpe);
        // Only the first type code read (the outer geometry) sets the CRS; nested members reuse
        // it.
        if (!crsRead) {
            // The int cast keeps all 32 bits, so the flag masks still work when the top bit makes
            // it negative.
            readCrs(buffer, (int) tpe);
            crsRead = true;
        }
        return GeometryBuilder.create(gtype);
    }



    protected void readCrs(ByteBuffer byteBuffer, int typeCode) {
        // high bits of the type code flag the M and Z dimensions
        this.hasM = (typeCode & 0x40000000) == 1 << 30;
        this.hasZ = (typeCode & 0x80000000) == 1 << 31;
        // The SRID comes from setSrid, not the buffer; an unregistered SRID yields a 2D projected
        // system.
        CoordinateReferenceSystem crs = CrsRegistry.ifAbsentReturnProjected2D(defaultSrid);
        if (hasZ) {
            crs = CoordinateReferenceSystems.addVerticalSystem(crs, Unit.METER);
        }
        // Z is added before M, so coordinates order as x, y, z, m.
        if (hasM) {
            crs = CoordinateReferenceSystems.addLinearSystem(crs, Unit.METER);
        }
        this.embeddedCRS = crs;

    }
}
