/*
 * Integration tests that run the library through Hibernate against the database reached with
 * DmStandInDriver.connectionSettings. Two SessionFactories share one schema, and both map both
 * entities. jtsModel keeps the default model and creates the tables; geolatteModel selects the
 * Geolatte model and uses hbm2ddl none. storeRows fills the two tables once before any test, and
 * the tests only read, so every expected id set below follows from the rows in JTS_ROWS and
 * GEOLATTE_ROWS.
 */
package org.hibernate.spatial.dialect.dm.dmgeo2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import dmstub.DmStandInDriver;
import org.geolatte.geom.codec.Wkt;
import org.geolatte.geom.jts.JTS;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.spatial.criterion.SpatialProjections;
import org.hibernate.spatial.criterion.SpatialRestrictions;
import org.hibernate.type.BooleanType;
import org.hibernate.type.DoubleType;
import org.hibernate.type.Type;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each job through Hibernate, as an application uses the library, against the DM stand-in that
 * stubs/dm-server.sh starts.
 */
public class DmSpatialDialectDatabaseTest {

	@Entity(name = "JtsFeature")
	@Table(name = "jts_feature")
	public static class JtsFeature {
		@Id
		Integer id;
		Geometry geom;
	}

	@Entity(name = "GeolatteFeature")
	@Table(name = "geolatte_feature")
	public static class GeolatteFeature {
		@Id
		Integer id;
		org.geolatte.geom.Geometry<?> geom;
	}

	/**
	 * The JTS rows by id, all SRID 4326; 7 is null.
	 */
	private static final String[] JTS_ROWS = {
			null,
			"POINT (1 2)",
			"LINESTRING (0 0, 10 10)",
			"POLYGON ((0 0, 6 0, 6 6, 0 6, 0 0), (2 2, 3 2, 3 3, 2 3, 2 2))",
			"MULTIPOLYGON (((20 20, 22 20, 22 22, 20 22, 20 20)), ((30 30, 31 30, 31 31, 30 31, 30 30)))",
			"GEOMETRYCOLLECTION (POINT (40 40), LINESTRING (40 40, 41 41))",
			"POINT Z(7 8 9)",
			null,
			"GEOMETRYCOLLECTION EMPTY"
	};

	/**
	 * Index 0 is never stored, here as in JTS_ROWS, because ids equal array indexes and start at
	 * 1; the mixed SRIDs make havingSRID(4326) pick ids 1 and 3.
	 */
	private static final String[] GEOLATTE_ROWS = {
			null,
			"SRID=4326;LINESTRING M(0 0 1,1 1 2)",
			"SRID=31370;POINT ZM(100 200 3 4)",
			"SRID=4326;POINT(5 6)"
	};

	/**
	 * Both factories are opened by storeRows and closed by close, once for the whole class.
	 */
	private static SessionFactory jtsModel;
	private static SessionFactory geolatteModel;

	private static SessionFactory sessionFactory(String model, String hbm2ddl) {
		Map<String, Object> settings = new HashMap<>( DmStandInDriver.connectionSettings() );
		settings.put( "hibernate.dialect", DmSpatialDialect.class.getName() );
		settings.put( "hibernate.hbm2ddl.auto", hbm2ddl );
		// A null model leaves the setting out, which gives the JTS model.
		if ( model != null ) {
			settings.put( DmSpatialDialect.DM_SPATIAL_MODEL_PROPERTY_NAME, model );
		}
		return new MetadataSources( new StandardServiceRegistryBuilder().applySettings( settings ).build() )
				.addAnnotatedClass( JtsFeature.class )
				.addAnnotatedClass( GeolatteFeature.class )
				.buildMetadata()
				.buildSessionFactory();
	}

	@BeforeClass
	public static void storeRows() throws Exception {
		// jtsModel is built first, with create, so the tables exist; geolatteModel, with none, is
		// used only to read them.
		jtsModel = sessionFactory( null, "create" );
		geolatteModel = sessionFactory( DmSpatialDialect.GEOLATTE_GEOMETRY, "none" );
		// All rows, the Geolatte entity's included, go in through jtsModel in one transaction.
		try ( Session session = jtsModel.openSession() ) {
			session.beginTransaction();
			for ( int id = 1; id < JTS_ROWS.length; id++ ) {
				JtsFeature feature = new JtsFeature();
				feature.id = id;
				// Row 7 stores a null geometry, which isEmpty and isNotEmpty must both leave out.
				feature.geom = jts( JTS_ROWS[id] );
				session.persist( feature );
			}
			for ( int id = 1; id < GEOLATTE_ROWS.length; id++ ) {
				GeolatteFeature feature = new GeolatteFeature();
				feature.id = id;
				feature.geom = Wkt.fromWkt( GEOLATTE_ROWS[id] );
				session.persist( feature );
			}
			session.getTransaction().commit();
		}
	}

	@AfterClass
	public static void close() {
		geolatteModel.close();
		jtsModel.close();
	}

	private static Geometry jts(String wkt) throws Exception {
		if ( wkt == null ) {
			return null;
		}
		Geometry geometry = new WKTReader().read( wkt );
		geometry.setSRID( 4326 );
		return geometry;
	}

	@Test
	public void theGeometryColumnIsMadeAsStGeometry() {
		try ( Session session = jtsModel.openSession() ) {
			Object[] domain = (Object[]) session.createNativeQuery(
					"select domain_schema, domain_name from information_schema.columns"
							+ " where table_name = 'jts_feature' and column_name = 'geom'" ).getSingleResult();
			// The column's declared type shows in information_schema as the domain
			// sysgeo2.st_geometry, in lower case.
			assertArrayEquals( new Object[] { "sysgeo2", "st_geometry" }, domain );
		}
	}

	@Test
	public void jtsFieldsReadBackEqual() throws Exception {
		try ( Session session = jtsModel.openSession() ) {
			for ( int id = 1; id < JTS_ROWS.length; id++ ) {
				Geometry loaded = session.get( JtsFeature.class, id ).geom;
				Geometry expected = jts( JTS_ROWS[id] );
				// Row 7 must come back null, not as an empty geometry.
				if ( expected == null ) {
					assertNull( loaded );
					continue;
				}
				// WKTWriter(3) writes Z, so row 6's Z of 9 is compared here, which equalsExact, a
				// 2D comparison, would not catch.
				assertEquals( new WKTWriter( 3 ).write( expected ), new WKTWriter( 3 ).write( loaded ) );
				assertEquals( 4326, loaded.getSRID() );
				assertTrue( expected.equalsExact( loaded ) );
			}
		}
	}

	@Test
	public void geolatteFieldsReadBackEqual() {
		try ( Session session = jtsModel.openSession() ) {
			for ( int id = 1; id < GEOLATTE_ROWS.length; id++ ) {
				org.geolatte.geom.Geometry<?> expected = Wkt.fromWkt( GEOLATTE_ROWS[id] );
				org.geolatte.geom.Geometry<?> loaded = session.get( GeolatteFeature.class, id ).geom;
				// The rows mix M, ZM and the SRIDs 4326 and 31370, so this checks that dimensions
				// and SRID survive the Struct round trip into Geolatte fields.
				assertEquals( Wkt.toWkt( expected ), Wkt.toWkt( loaded ) );
				assertEquals( expected, loaded );
			}
		}
	}

	@Test
	public void hqlFunctions() throws Exception {
		Geometry box = jts( "POLYGON ((-1 -1, 8 -1, 8 9, -1 9, -1 -1))" );
		try ( Session session = jtsModel.openSession() ) {
			Object[] row = (Object[]) session.createQuery(
					"select AsText(f.geom), Srid(f.geom), NPoints(f.geom), Distance(f.geom, :p), Area(f.geom),"
							+ " AsBinary(f.geom) from JtsFeature f where f.id = 3" )
					.setParameter( "p", jts( "POINT (10 3)" ) ).getSingleResult();
			// Row 3 is the 6 by 6 square with a 1 by 1 hole: 5 + 5 = 10 points, area 36 - 1 = 35,
			// and POINT (10 3) lies 4 from its edge at x = 6.
			assertEquals( "POLYGON((0 0,6 0,6 6,0 6,0 0),(2 2,3 2,3 3,2 3,2 2))", row[0] );
			assertEquals( 4326, row[1] );
			assertEquals( 10, row[2] );
			assertEquals( 4.0, (Double) row[3], 1e-9 );
			assertEquals( 35.0, (Double) row[4], 1e-9 );
			// AsBinary gives plain WKB bytes, which are read here with JTS.
			assertTrue( jts( JTS_ROWS[3] ).equalsExact( new WKBReader().read( (byte[]) row[5] ) ) );

			// Inside the box from -1 -1 to 8 9 lie row 1 (1 2), row 3 and row 6 (7 8); row 2 ends
			// at 10 10, and the empty row 8 is within nothing.
			assertEquals( Arrays.asList( 1, 3, 6 ), session.createQuery(
					"select f.id from JtsFeature f where GeomWithin(f.geom, :box) = true order by f.id" )
					.setParameter( "box", box ).getResultList() );
			// The line x + y = 5 meets row 2 at 2.5 2.5 and crosses row 3's square, but misses
			// POINT (1 2), where x + y = 3.
			assertEquals( Arrays.asList( 2, 3 ), session.createQuery(
					"select f.id from JtsFeature f where Intersects(f.geom, :line) = true order by f.id" )
					.setParameter( "line", jts( "LINESTRING (0 5, 5 0)" ) ).getResultList() );

			byte[] extent = (byte[]) session.createQuery(
					"select Extent(f.geom) from JtsFeature f where f.id in (1, 2)" ).getSingleResult();
			// The box around POINT (1 2) and the line to 10 10 spans 0..10 on both axes.
			assertTrue( jts( "POLYGON ((0 0, 0 10, 10 10, 10 0, 0 0))" ).equalsExact( new WKBReader().read( extent ) ) );
			byte[] collected = (byte[]) session.createQuery(
					"select ST_COLLECT(f.geom) from JtsFeature f where f.id in (1, 2)" ).getSingleResult();
			// ST_COLLECT gives one collection with one member per row.
			assertEquals( 2, new WKBReader().read( collected ).getNumGeometries() );
		}
		// The same functions run under each model, and every returned geometry must be of that
		// model's class.
		assertGeometryFunctions( jtsModel, Geometry.class );
		assertGeometryFunctions( geolatteModel, org.geolatte.geom.Geometry.class );
	}

	private static void assertGeometryFunctions(SessionFactory factory, Class<?> model) {
		try ( Session session = factory.openSession() ) {
			Object[] row = (Object[]) session.createQuery(
					"select GeomBuffer(f.geom, 1.0), Centroid(f.geom), Envelope(f.geom) from JtsFeature f where f.id = 2" )
					.getSingleResult();
			for ( Object geometry : row ) {
				assertTrue( geometry.getClass().getName(), model.isInstance( geometry ) );
			}
			// A Geolatte result is turned into JTS so one WKT check serves both models; row 2's
			// segment from 0 0 to 10 10 has its centroid at 5 5.
			Geometry centroid = row[1] instanceof Geometry ? (Geometry) row[1] : JTS.to( (org.geolatte.geom.Geometry<?>) row[1] );
			assertEquals( "POINT (5 5)", centroid.toText() );
		}
	}

	private static Set<Integer> ids(Class<?> entity, Criterion restriction) {
		try ( Session session = jtsModel.openSession() ) {
			Criteria criteria = session.createCriteria( entity ).add( restriction ).setProjection( Projections.id() );
			// A TreeSet makes the comparison independent of row order.
			return new TreeSet<>( (List<Integer>) criteria.list() );
		}
	}

	private static Set<Integer> set(Integer... ids) {
		return new TreeSet<>( Arrays.asList( ids ) );
	}

	@Test
	public void criteriaRestrictionsPickTheRightRows() throws Exception {
		Geometry box = jts( "POLYGON ((-1 -1, 8 -1, 8 9, -1 9, -1 -1))" );
		Geometry point = jts( "POINT (1 2)" );
		Class<?> f = JtsFeature.class;
		assertEquals( set( 1, 3, 6 ), ids( f, SpatialRestrictions.within( "geom", box ) ) );
		// POINT (1 2) is contained by itself (row 1) and by row 3's square, since it lies outside
		// the hole from 2 to 3.
		assertEquals( set( 1, 3 ), ids( f, SpatialRestrictions.contains( "geom", point ) ) );
		assertEquals( set( 2, 3 ), ids( f, SpatialRestrictions.intersects( "geom", jts( "LINESTRING (0 5, 5 0)" ) ) ) );
		assertEquals( set( 1 ), ids( f, SpatialRestrictions.eq( "geom", point ) ) );
		// disjoint includes the empty collection of row 8 but not row 7, whose null geometry no
		// predicate matches.
		assertEquals( set( 4, 5, 8 ), ids( f, SpatialRestrictions.disjoint( "geom", box ) ) );
		// Row 3 shares the edge x = 6, from y 0 to 3, with the probe square without overlapping
		// it.
		assertEquals( set( 3 ), ids( f, SpatialRestrictions.touches( "geom", jts( "POLYGON ((6 0, 9 0, 9 3, 6 3, 6 0))" ) ) ) );
		assertEquals( set( 2, 3 ), ids( f, SpatialRestrictions.crosses( "geom", jts( "LINESTRING (0 10, 10 0)" ) ) ) );
		assertEquals( set( 3 ), ids( f, SpatialRestrictions.overlaps( "geom", jts( "POLYGON ((5 5, 8 5, 8 8, 5 8, 5 5))" ) ) ) );
		// filter also picks row 2, whose box 0..10 overlaps the query box even though the line is
		// not within it.
		assertEquals( set( 1, 2, 3, 6 ), ids( f, SpatialRestrictions.filter( "geom", box ) ) );
		assertEquals( set( 8 ), ids( f, SpatialRestrictions.isEmpty( "geom" ) ) );
		assertEquals( set( 1, 2, 3, 4, 5, 6 ), ids( f, SpatialRestrictions.isNotEmpty( "geom" ) ) );
		assertEquals( set( 1, 3 ), ids( GeolatteFeature.class, SpatialRestrictions.havingSRID( "geom", 4326 ) ) );

		// The dialect's ST_DWithin SQL takes a third value, the boolean it is compared with, which
		// SpatialRestrictions.distanceWithin does not bind in Hibernate 5.6: it is given here.
		DmSpatialDialect dialect = new DmSpatialDialect();
		// The geometry type is looked up so that the first value binds through the geometry
		// descriptor as a Struct.
		Type geometryType = jtsModel.getTypeHelper().heuristicType( Geometry.class.getName() );
		// Within 1.5 of POINT (7 7) are row 2 (which passes through it), row 3 (corner 6 6, at
		// about 1.41) and row 6 (7 8, at 1); row 1 is too far.
		assertEquals( set( 2, 3, 6 ), ids( f, Restrictions.sqlRestriction(
				dialect.getDWithinSQL( "{alias}.geom" ),
				new Object[] { jts( "POINT (7 7)" ), 1.5, true },
				new Type[] { geometryType, DoubleType.INSTANCE, BooleanType.INSTANCE }
		) ) );
		String geogDWithin = dialect.getGeogDWithinSQL( "{alias}.geom" );
		// The four values follow the placeholders of the dialect's geography SQL in order; rows 1,
		// 2 and 3 lie at or near POINT (1 2), while row 6 at 7 8 falls outside the distance.
		assertEquals( set( 1, 2, 3 ), ids( f, Restrictions.sqlRestriction(
				geogDWithin,
				new Object[] { point, 200000.0, true, true },
				new Type[] { geometryType, DoubleType.INSTANCE, BooleanType.INSTANCE, BooleanType.INSTANCE }
		) ) );
	}

	@Test
	public void extentProjectionGivesTheBoxAroundTheRows() throws Exception {
		try ( Session session = jtsModel.openSession() ) {
			Object extent = session.createCriteria( JtsFeature.class )
					.add( Restrictions.in( "id", 1, 3, 6 ) )
					.setProjection( SpatialProjections.extent( "geom" ) )
					.uniqueResult();
			// Rows 1, 3 and 6 span x 0..7 and y 0..8: the square reaches 6 6, and POINT Z (7 8 9)
			// stretches the box to 7 8.
			assertTrue( jts( "POLYGON ((0 0, 0 8, 7 8, 7 0, 0 0))" ).equalsExact( (Geometry) extent ) );
		}
	}

	@Test
	public void nativeQueriesGiveTheModelsGeometries() {
		String sql = "select geom from jts_feature where id = 1";
		try ( Session session = jtsModel.openSession() ) {
			// JTS's toString is its WKT, so this checks that the native column comes back as a JTS
			// geometry under the default model.
			assertEquals( "POINT (1 2)", session.createNativeQuery( sql ).getSingleResult().toString() );
		}
		try ( Session session = geolatteModel.openSession() ) {
			// The same column under the Geolatte model must equal a Geolatte point with SRID 4326.
			assertEquals( Wkt.fromWkt( "SRID=4326;POINT(1 2)" ), session.createNativeQuery( sql ).getSingleResult() );
		}
	}
}
