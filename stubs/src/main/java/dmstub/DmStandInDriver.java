/*
 * Stand-in for the DM JDBC driver, which can't be had here; for the tests and the example only,
 * never in the library's jar. It serves jdbc:dm://HOST:PORT/DB URLs from the PostgreSQL server
 * that stubs/dm-server.sh starts, through the PostgreSQL driver, and does what DM's driver does
 * with SYSGEO2.ST_GEOMETRY values: they travel as java.sql.Struct {srid, wkb}.
 */
package dmstub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.postgresql.util.PGobject;

public class DmStandInDriver implements Driver {

	private static final String PREFIX = "jdbc:dm:";

	/**
	 * The SQL type name of a geometry Struct.
	 */
	private static final String GEOMETRY = "SYSGEO2.ST_GEOMETRY";

	private static final int SRID_FLAG = 0x20000000;

	private final Driver postgres = new org.postgresql.Driver();

	static {
		// DriverManager loads the class named in META-INF/services/java.sql.Driver; a driver
		// registers itself.
		try {
			DriverManager.registerDriver( new DmStandInDriver() );
		}
		catch (SQLException e) {
			throw new ExceptionInInitializerError( e );
		}
	}

	/**
	 * Hibernate connection settings for the stand-in: the system properties dm.url, dm.user and
	 * dm.password, whose defaults point at the server of stubs/dm-server.sh on this machine.
	 */
	public static Map<String, Object> connectionSettings() {
		Map<String, Object> settings = new HashMap<>();
		settings.put( "hibernate.connection.url", System.getProperty( "dm.url", "jdbc:dm://localhost:5432/dm" ) );
		settings.put( "hibernate.connection.username", System.getProperty( "dm.user", "dm" ) );
		settings.put( "hibernate.connection.password", System.getProperty( "dm.password", "dm" ) );
		return settings;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith( PREFIX );
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if ( !acceptsURL( url ) ) {
			return null;
		}
		Connection connection = postgres.connect( "jdbc:postgresql:" + url.substring( PREFIX.length() ), info );
		return (Connection) wrap( Connection.class, connection, null );
	}

	private static Object wrap(Class<?> type, Object target, Object connection) {
		return Proxy.newProxyInstance(
				DmStandInDriver.class.getClassLoader(),
				new Class<?>[] { type },
				new Handler( target, connection )
		);
	}

	/**
	 * Hands every call on to the PostgreSQL object, but for the geometry values and the
	 * statements' connection, and wraps the statements, result sets and metadata it gives back.
	 */
	private static final class Handler implements InvocationHandler {

		private final Object target;

		/**
		 * The proxied connection; null in the connection's own handler.
		 */
		private final Object connection;

		Handler(Object target, Object connection) {
			this.target = target;
			this.connection = connection;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Object owner = connection == null ? proxy : connection;
			String name = method.getName();
			if ( name.equals( "getConnection" ) && target instanceof Statement ) {
				return owner;
			}
			if ( name.equals( "createStruct" ) && GEOMETRY.equalsIgnoreCase( (String) args[0] ) ) {
				return new GeometryStruct( (Object[]) args[1] );
			}
			if ( name.equals( "setObject" ) && args[1] instanceof Struct ) {
				setGeometry( args[0], (Struct) args[1] );
				return null;
			}
			if ( name.equals( "setNull" ) && args.length == 2 && args[1].equals( Types.STRUCT ) ) {
				args[1] = Types.OTHER;
			}
			if ( target instanceof ResultSet && args != null && args.length == 1
					&& ( name.equals( "getObject" ) || name.equals( "getBytes" ) ) ) {
				ResultSet rs = (ResultSet) target;
				Object value = args[0] instanceof Integer ? rs.getObject( (Integer) args[0] ) : rs.getObject( (String) args[0] );
				if ( value instanceof PGobject && "geometry".equals( ( (PGobject) value ).getType() ) ) {
					GeometryStruct struct = fromEwkb( ( (PGobject) value ).getValue() );
					return name.equals( "getBytes" ) ? struct.attributes[1] : struct;
				}
			}
			if ( name.equals( "getColumnType" ) && target instanceof ResultSetMetaData
					&& "geometry".equals( ( (ResultSetMetaData) target ).getColumnTypeName( (Integer) args[0] ) ) ) {
				return Types.STRUCT;
			}
			Object result;
			try {
				result = method.invoke( target, args );
			}
			catch (InvocationTargetException e) {
				throw e.getCause();
			}
			Class<?> type = method.getReturnType();
			boolean jdbc = Statement.class.isAssignableFrom( type ) || type == ResultSet.class
					|| type == ResultSetMetaData.class;
			return result != null && jdbc ? wrap( type, result, owner ) : result;
		}

		/**
		 * Binds the geometry as PostGIS takes it: 'SRID=n;' and the hex WKB.
		 */
		private void setGeometry(Object parameter, Struct struct) throws SQLException {
			Object[] attributes = struct.getAttributes();
			PGobject geometry = new PGobject();
			geometry.setType( "geometry" );
			geometry.setValue( "SRID=" + attributes[0] + ";" + HexFormat.of().formatHex( (byte[]) attributes[1] ) );
			if ( parameter instanceof Integer ) {
				( (PreparedStatement) target ).setObject( (Integer) parameter, geometry );
			}
			else {
				( (CallableStatement) target ).setObject( (String) parameter, geometry );
			}
		}
	}

	/**
	 * The Struct {srid, wkb} of PostGIS's hex EWKB, less its SRID flag and the SRID's four bytes.
	 */
	private static GeometryStruct fromEwkb(String hex) {
		byte[] ewkb = HexFormat.of().parseHex( hex );
		ByteOrder order = ewkb[0] == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
		int typeCode = ByteBuffer.wrap( ewkb ).order( order ).getInt( 1 );
		if ( ( typeCode & SRID_FLAG ) == 0 ) {
			return new GeometryStruct( new Object[] { 0, ewkb } );
		}
		byte[] wkb = new byte[ewkb.length - 4];
		wkb[0] = ewkb[0];
		System.arraycopy( ewkb, 9, wkb, 5, ewkb.length - 9 );
		ByteBuffer.wrap( wkb ).order( order ).putInt( 1, typeCode & ~SRID_FLAG );
		return new GeometryStruct( new Object[] { ByteBuffer.wrap( ewkb ).order( order ).getInt( 5 ), wkb } );
	}

	/**
	 * A SYSGEO2.ST_GEOMETRY value: the SRID and the WKB.
	 */
	private static final class GeometryStruct implements Struct {

		private final Object[] attributes;

		GeometryStruct(Object[] attributes) {
			this.attributes = attributes;
		}

		@Override
		public String getSQLTypeName() {
			return GEOMETRY;
		}

		@Override
		public Object[] getAttributes() {
			return attributes.clone();
		}

		@Override
		public Object[] getAttributes(Map<String, Class<?>> map) {
			return getAttributes();
		}
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
