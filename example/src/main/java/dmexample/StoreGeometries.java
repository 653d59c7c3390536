/*
 * Command-line program that parses each argument as WKT, stores the parsable ones as Shape rows
 * with SRID 4326, then loads every stored row and prints the JTS geometry next to what the
 * database's AsText and Srid functions return for it. One SessionFactory serves two sessions in
 * turn. Its settings are DmStandInDriver.connectionSettings plus the dialect, schema and model
 * keys. The writing session commits its single transaction before the reading session starts.
 */
package dmexample;

import java.util.HashMap;
import java.util.Map;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import dmstub.DmStandInDriver;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.spatial.dialect.dm.dmgeo2.DmSpatialDialect;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

/**
 * The application's part: starts Hibernate with DmSpatialDialect on the DM stand-in, stores the
 * WKT geometries given as arguments with SRID 4326, and prints what comes back for each. The
 * system properties dm.url, dm.user, dm.password and dm.model (the geometry model setting) have
 * defaults that point at the stand-in.
 */
public class StoreGeometries {

	@Entity(name = "Shape")
	@Table(name = "example_shape")
	public static class Shape {
		@Id
		Integer id;
		Geometry geom;
	}

	public static void main(String[] args) {
		Map<String, Object> settings = new HashMap<>( DmStandInDriver.connectionSettings() );
		settings.put( "hibernate.dialect", DmSpatialDialect.class.getName() );
		// With create, Hibernate drops and recreates example_shape at startup, so ids from an
		// earlier run never collide with the ones assigned below.
		settings.put( "hibernate.hbm2ddl.auto", "create" );
		settings.put(
				DmSpatialDialect.DM_SPATIAL_MODEL_PROPERTY_NAME,
				System.getProperty( "dm.model", DmSpatialDialect.JTS_GEOMETRY )
		);
		try ( SessionFactory factory = new MetadataSources( new StandardServiceRegistryBuilder().applySettings( settings ).build() )
				.addAnnotatedClass( Shape.class ).buildMetadata().buildSessionFactory() ) {
			// Counts the persisted shapes and also supplies each id, so ids run 1..stored without
			// gaps; the arguments POINT(1 2), junk, POINT(3 4) give ids 1 and 2 and one skip
			// message.
			int stored = 0;
			try ( Session session = factory.openSession() ) {
				session.beginTransaction();
				for ( String wkt : args ) {
					Shape shape = new Shape();
					try {
						shape.geom = new WKTReader().read( wkt );
					}
					catch (ParseException e) {
						System.out.println( "Skipped '" + wkt + "': not WKT (" + e.getMessage() + ")" );
						continue;
					}
					// WKTReader leaves the SRID at 0, so it is set here before persisting.
					shape.geom.setSRID( 4326 );
					shape.id = ++stored;
					session.persist( shape );
				}
				session.getTransaction().commit();
			}
			try ( Session session = factory.openSession() ) {
				for ( int id = 1; id <= stored; id++ ) {
					Geometry loaded = session.get( Shape.class, id ).geom;
					Object[] hql = (Object[]) session.createQuery( "select AsText(s.geom), Srid(s.geom) from Shape s where s.id = :id" )
							.setParameter( "id", id )
							.getSingleResult();
					System.out.println( "Loaded " + loaded.toText() + " (SRID " + loaded.getSRID() + "); AsText: " + hql[0]
							+ "; Srid: " + hql[1] );
				}
			}
		}
	}
}
