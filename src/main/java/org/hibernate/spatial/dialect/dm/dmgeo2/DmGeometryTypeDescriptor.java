/*
 * Binds and extracts geometry columns as JDBC Structs. The binder unwraps the Java value Hibernate
 * holds into a Geolatte Geometry and sends {SRID, WKB}. The extractor decodes such a Struct with
 * DmWkb and wraps the result back into the mapping's Java type. The SRID always travels as the
 * first attribute and never inside the WKB, so binder and extractor must keep the same attribute
 * order.
 */
package org.hibernate.spatial.dialect.dm.dmgeo2;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;

import org.geolatte.geom.Geometry;
import org.geolatte.geom.codec.DmWkb;
import org.hibernate.type.descriptor.ValueBinder;
import org.hibernate.type.descriptor.ValueExtractor;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.JavaTypeDescriptor;
import org.hibernate.type.descriptor.sql.BasicBinder;
import org.hibernate.type.descriptor.sql.BasicExtractor;
import org.hibernate.type.descriptor.sql.SqlTypeDescriptor;

/**
 * Descriptor of the SYSGEO2.ST_Geometry column type. A value travels as a java.sql.Struct of type
 * SYSGEO2.ST_GEOMETRY whose two attributes are the SRID and the WKB that DmWkb reads and writes.
 * The JavaTypeDescriptor that Hibernate hands in turns it into the JTS or Geolatte object.
 */
public class DmGeometryTypeDescriptor implements SqlTypeDescriptor {

	private static final long serialVersionUID = 1L;

	/**
	 * The SQL type name of the Struct that carries a geometry.
	 */
	private static final String STRUCT_TYPE_NAME = "SYSGEO2.ST_GEOMETRY";

	/**
	 * The model setting the dialect resolved, JTS or Geolatte.
	 */
	private final String geoModelType;

	public DmGeometryTypeDescriptor(String geoModelType) {
		this.geoModelType = geoModelType;
	}

	/**
	 * Types.STRUCT (2002), the code under which DmSpatialDialect registers the column type.
	 */
	@Override
	public int getSqlType() {
		return Types.STRUCT;
	}

	@Override
	public boolean canBeRemapped() {
		// false keeps Hibernate's dialect remapping from swapping this descriptor for another, so
		// geometry values always take the Struct path.
		return false;
	}

	@Override
	public <X> ValueBinder<X> getBinder(final JavaTypeDescriptor<X> javaTypeDescriptor) {
		return new BasicBinder<X>( javaTypeDescriptor, this ) {
			@Override
			protected void doBind(PreparedStatement st, X value, int index, WrapperOptions options)
					throws SQLException {
				// BasicBinder handles null values itself with setNull and getSqlType, so doBind
				// only sees non-null geometries.
				st.setObject( index, toStruct( st.getConnection(), value, options ) );
			}

			@Override
			protected void doBind(CallableStatement st, X value, String name, WrapperOptions options)
					throws SQLException {
				st.setObject( name, toStruct( st.getConnection(), value, options ) );
			}

			private Struct toStruct(Connection connection, X value, WrapperOptions options) throws SQLException {
				// The Java descriptor does the conversion to Geolatte here, so a JTS value reaches
				// DmWkb only after that conversion.
				Geometry<?> geometry = getJavaDescriptor().unwrap( value, Geometry.class, options );
				// The attribute order {SRID, WKB} is the one toGeometry reads back as indexes 0
				// and 1.
				return connection.createStruct(
						STRUCT_TYPE_NAME,
						new Object[] { geometry.getSRID(), DmWkb.toWkb( geometry ) }
				);
			}
		};
	}

	@Override
	public <X> ValueExtractor<X> getExtractor(final JavaTypeDescriptor<X> javaTypeDescriptor) {
		return new BasicExtractor<X>( javaTypeDescriptor, this ) {
			@Override
			protected X doExtract(ResultSet rs, String name, WrapperOptions options) throws SQLException {
				return getJavaDescriptor().wrap( toGeometry( rs.getObject( name ) ), options );
			}

			@Override
			protected X doExtract(CallableStatement statement, int index, WrapperOptions options)
					throws SQLException {
				return getJavaDescriptor().wrap( toGeometry( statement.getObject( index ) ), options );
			}

			@Override
			protected X doExtract(CallableStatement statement, String name, WrapperOptions options)
					throws SQLException {
				return getJavaDescriptor().wrap( toGeometry( statement.getObject( name ) ), options );
			}
		};
	}

	/**
	 * Decodes a Struct {srid, wkb}; null stays null.
	 */
	private static Geometry<?> toGeometry(Object value) throws SQLException {
		if ( value == null ) {
			return null;
		}
		// Any value that is not a Struct fails here with a ClassCastException.
		Object[] attributes = ( (Struct) value ).getAttributes();
		// The SRID is read as any Number, so an Integer, Long or BigDecimal from the driver all
		// work; the WKB must be a byte array.
		return DmWkb.fromWkb( ( (Number) attributes[0] ).intValue(), (byte[]) attributes[1] );
	}
}
