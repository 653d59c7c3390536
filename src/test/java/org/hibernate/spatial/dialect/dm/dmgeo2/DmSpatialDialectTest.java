/*
 * Checks DmSpatialDialect's configuration without a database. bootstrap builds a service registry
 * with JDBC metadata defaults off, then builds metadata so Hibernate calls contributeTypes. It
 * returns the registry's dialect, the instance those calls configured. The tests then check the
 * geometry type the model setting selects, the SQL for relations and aggregates, and that function
 * support exists only after contributeTypes.
 */
package org.hibernate.spatial.dialect.dm.dmgeo2;

import java.sql.Types;

import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.engine.jdbc.spi.JdbcServices;
import org.hibernate.spatial.SpatialAggregate;
import org.hibernate.spatial.SpatialFunction;
import org.hibernate.spatial.SpatialRelation;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * DmSpatialDialect's own rules, on the dialect that a Hibernate bootstrap with no database made
 * and called contributeTypes on.
 */
public class DmSpatialDialectTest {

	/**
	 * Builds the metadata, which has Hibernate call contributeTypes, and gives the dialect back.
	 */
	private static DmSpatialDialect bootstrap(String model) {
		StandardServiceRegistryBuilder builder = new StandardServiceRegistryBuilder()
				.applySetting( "hibernate.dialect", DmSpatialDialect.class.getName() )
				.applySetting( "hibernate.temp.use_jdbc_metadata_defaults", "false" );
		if ( model != null ) {
			builder.applySetting( DmSpatialDialect.DM_SPATIAL_MODEL_PROPERTY_NAME, model );
		}
		StandardServiceRegistry registry = builder.build();
		// The metadata is discarded; building it matters only for the contributeTypes call.
		new MetadataSources( registry ).buildMetadata();
		return (DmSpatialDialect) registry.getService( JdbcServices.class ).getDialect();
	}

	private static void assertModel(String expectedTypeName, DmSpatialDialect dialect) {
		assertEquals( expectedTypeName, dialect.getHibernateTypeName( Types.STRUCT ) );
		assertEquals( "SYSGEO2.ST_Geometry", dialect.getTypeName( Types.STRUCT ) );
		// centroid's return type follows the model, while extent stays binary under either model.
		assertEquals( expectedTypeName, dialect.getFunctions().get( "centroid" ).getReturnType( null, null ).getName() );
		assertEquals( "binary", dialect.getFunctions().get( "extent" ).getReturnType( null, null ).getName() );
	}

	@Test
	public void theModelSettingChoosesTheGeometryType() {
		// A missing setting gives JTS, the Geolatte name matches regardless of case, and an
		// unknown value such as wkt falls back to JTS.
		assertModel( "jts_geometry", bootstrap( null ) );
		assertModel( "geolatte_geometry", bootstrap( "GEOLATTE_GEOMETRY" ) );
		assertModel( "geolatte_geometry", bootstrap( "geolatte_geometry" ) );
		assertModel( "jts_geometry", bootstrap( "wkt" ) );
	}

	@Test
	public void relationCodesGiveTheirPredicates() {
		DmSpatialDialect dialect = bootstrap( null );
		String[] predicates = {
				"ST_Equals", "ST_Disjoint", "ST_Touches", "ST_Crosses",
				"ST_Within", "ST_Overlaps", "ST_Contains", "ST_Intersects"
		};
		// SpatialRelation's codes 0 to 7 run EQUALS, DISJOINT, TOUCHES, CROSSES, WITHIN, OVERLAPS,
		// CONTAINS, INTERSECTS, the order of the array; each expected SQL ends with a space.
		for ( int code = 0; code < predicates.length; code++ ) {
			assertEquals( "dmgeo2." + predicates[code] + "(geom, ?) ", dialect.getSpatialRelateSQL( "geom", code ) );
		}
		try {
			// FILTER, the code after INTERSECTS, has no relate predicate and must throw.
			dialect.getSpatialRelateSQL( "geom", SpatialRelation.FILTER );
			fail( "an unknown relation code must throw" );
		}
		catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void onlyTheExtentAggregateIsSupported() {
		DmSpatialDialect dialect = bootstrap( null );
		assertEquals( "ST_Extent(geom)", dialect.getSpatialAggregateSQL( "geom", SpatialAggregate.EXTENT ) );
		try {
			dialect.getSpatialAggregateSQL( "geom", SpatialAggregate.UNION );
			fail( "an unknown aggregation must throw" );
		}
		catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void spatialFunctionsAreSupportedOnlyAfterContributeTypes() {
		// A dialect built directly, without contributeTypes, reports srid as unsupported.
		assertFalse( new DmSpatialDialect().supports( SpatialFunction.srid ) );
		DmSpatialDialect dialect = bootstrap( null );
		assertTrue( dialect.supports( SpatialFunction.srid ) );
		assertTrue( dialect.supports( SpatialFunction.dwithin ) );
		assertFalse( dialect.supports( SpatialFunction.buffer ) );
	}
}
