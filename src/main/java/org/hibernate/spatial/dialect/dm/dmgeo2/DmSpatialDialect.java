/*
 * Adapts the DM dialect for Hibernate Spatial. It maps one geometry Java type onto the
 * SYSGEO2.ST_Geometry column type, registers a long list of HQL function names that render as
 * dmgeo2 SQL calls, and builds the SQL snippets a SpatialDialect must supply. The work starts in
 * contributeTypes, which Hibernate calls with the service registry. That call reads the model
 * setting, builds one DmGeometryTypeDescriptor, and only then registers the column type and
 * functions. supports answers from that function map. The snippet methods only concatenate
 * strings, and callers bind their question marks from left to right.
 */
package org.hibernate.spatial.dialect.dm.dmgeo2;

import java.sql.Types;

import org.hibernate.boot.model.TypeContributions;
import org.hibernate.dialect.DmDialect;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.engine.config.spi.ConfigurationService;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.spatial.GeolatteGeometryJavaTypeDescriptor;
import org.hibernate.spatial.GeolatteGeometryType;
import org.hibernate.spatial.JTSGeometryJavaTypeDescriptor;
import org.hibernate.spatial.JTSGeometryType;
import org.hibernate.spatial.SpatialAggregate;
import org.hibernate.spatial.SpatialDialect;
import org.hibernate.spatial.SpatialFunction;
import org.hibernate.spatial.SpatialRelation;
import org.hibernate.type.BasicType;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * The spatial registrations made here are added to whatever DmDialect registers. contributeTypes
 * calls the superclass first, so the DM contributions are in place before the spatial ones.
 */
public class DmSpatialDialect extends DmDialect implements SpatialDialect {

	/**
	 * Fixed serial version for the Serializable contract the dialect carries. Keep it unchanged if
	 * serialized forms must stay readable after field changes.
	 */
	private static final long serialVersionUID = -9174110675821610868L;

	/**
	 * Set by mkDescriptor from the registry passed to contributeTypes, and read only by
	 * setGeoModelTypeFromSetting. While it is null, the model falls back to JTS.
	 */
	private ServiceRegistry serviceRegistry;

	/**
	 * Holds JTS_GEOMETRY or GEOLATTE_GEOMETRY in the letter case the setting used. For example,
	 * "Geolatte_Geometry" is kept as written, so every comparison with this field must ignore
	 * case. It is null until setGeoModelTypeFromSetting runs, and registerTypesAndFunctions
	 * dereferences it, so that method must not run before.
	 */
	private String geoModelType;

	/**
	 * Runs the setup in the one order that works: store the registry, resolve geoModelType from
	 * it, build the descriptor with that model name, then register the column type and functions.
	 * Resolving before storing would read a stale or null registry. Registering before resolving
	 * would dereference a null geoModelType. The same descriptor is returned so contributeTypes
	 * can wrap it in the types it contributes.
	 */
	private DmGeometryTypeDescriptor mkDescriptor(ServiceRegistry serviceRegistry) {
		this.serviceRegistry = serviceRegistry;
		setGeoModelTypeFromSetting();
		// The descriptor receives the model string exactly as configured, not converted to the
		// letter case of the constant.
		DmGeometryTypeDescriptor descriptor = new DmGeometryTypeDescriptor(geoModelType);
		registerTypesAndFunctions(descriptor);
		return descriptor;
	}

	/**
	 * Configuration key read through ConfigurationService. Its value selects the Java geometry
	 * model and is compared with the two constants below, ignoring case.
	 */
	public static final String DM_SPATIAL_MODEL_PROPERTY_NAME =
			"org.hibernate.spatial.dialect.geometry.model";
	public static final String JTS_GEOMETRY = "jts_geometry";
	public static final String GEOLATTE_GEOMETRY = "geolatte_geometry";

	/**
	 * Resolves geoModelType and falls back to JTS on every path that gives no usable value: no
	 * registry, a null setting, or an unrecognized string. For example, "GEOLATTE_GEOMETRY" is
	 * accepted and kept in upper case, while "geolatte" falls through to JTS. Unknown values are
	 * replaced without any log message or exception.
	 */
	private void setGeoModelTypeFromSetting() {

		// The registry is null when mkDescriptor is handed null. Without this guard, the
		// getService call below would throw.
		if ( serviceRegistry == null) {
			this.geoModelType = JTS_GEOMETRY;
			return;
		}

		// getSetting is given JTS_GEOMETRY as its default, so an absent key already resolves to
		// JTS. The null check that follows is a second guard.
		ConfigurationService c = serviceRegistry.getService(ConfigurationService.class);
		String setting = c.getSetting(
				DM_SPATIAL_MODEL_PROPERTY_NAME,
				String.class,
				JTS_GEOMETRY
		);
		if (setting == null) {
			this.geoModelType = JTS_GEOMETRY;
		} else if (setting.equalsIgnoreCase(JTS_GEOMETRY) || setting
				.equalsIgnoreCase(GEOLATTE_GEOMETRY)) {
			// The value is assigned without changing its case, which is why
			// registerTypesAndFunctions compares with equalsIgnoreCase.
			this.geoModelType = setting;
		} else {
			//not a valid model setting, set to jts by default
			this.geoModelType = JTS_GEOMETRY;
		}

	}

	/**
	 * Picks the Hibernate basic type for the configured model, binds it and the
	 * SYSGEO2.ST_Geometry column type to Types.STRUCT, then registers the functions with that type
	 * as their geometry return type. Any model other than Geolatte, ignoring case, yields JTS. The
	 * method is protected, and an override still runs inside mkDescriptor after geoModelType is
	 * set.
	 */
	protected void registerTypesAndFunctions(DmGeometryTypeDescriptor descriptor) {
		BasicType type;
		if ( geoModelType.equalsIgnoreCase(GEOLATTE_GEOMETRY)) {
			type = new GeolatteGeometryType(descriptor);
		} else {
			type = new JTSGeometryType(descriptor);
		}
		// Column DDL names the SYSGEO2 schema, while the functions below call into dmgeo2. The two
		// prefixes are written independently and must each match the database.
		// Both registrations use the same type code, Types.STRUCT. That links the chosen Hibernate
		// type name and the SYSGEO2.ST_Geometry column type through one code, so changing one
		// without the other breaks the pairing.
		registerHibernateType(Types.STRUCT, type.getName());
		registerColumnType(Types.STRUCT, "SYSGEO2.ST_Geometry");
		// Functions are registered after the type is chosen because geometry-valued functions take
		// this type as their return type. This choice decides which Java geometry classes those
		// query results are read into.
		registerSpatialFunctions(type);
		
	}

	/**
	 * Registers each HQL name with a StandardSQLFunction. It renders as the given SQL name
	 * followed by the call's arguments in parentheses, and declares the type Hibernate reads the
	 * result as. Geometry-valued results use returnGeometryType, and scalars use a
	 * StandardBasicTypes constant. For example, HQL "GeomContains(a.geom, :g)" renders as
	 * "dmgeo2.ST_Contains(a.geom, ?)" and is read as a boolean. If the same HQL name were
	 * registered twice, only the later registration would remain.
	 */
	protected void registerSpatialFunctions(Type returnGeometryType) {
		// FIND_SRID is read as INTEGER, the same type as the Srid entry further down.
		registerFunction( "FIND_SRID", new StandardSQLFunction( "dmgeo2.FIND_SRID",
				StandardBasicTypes.INTEGER ) );
		registerFunction( "GeomCollect", new StandardSQLFunction( "dmgeo2.ST_Collect",
				returnGeometryType ) );
		// Unlike the entries around it, ST_COLLECT is emitted without the dmgeo2 prefix and read
		// as BINARY. A query therefore gets a byte array back, not a geometry object of the
		// configured model. UNION_AGG, Polygonize, CENTROID_AGG, CONVEXHULL_AGG, Extent, Extent3D
		// and MBR_AGG follow the same pattern.
		registerFunction( "ST_COLLECT", new StandardSQLFunction( "ST_COLLECT",
				StandardBasicTypes.BINARY ) );
		// The constructor-style functions from here to CIRCLE_POLYGON each return the configured
		// geometry type.
		registerFunction( "LineFromMultiPoint", new StandardSQLFunction( "dmgeo2.ST_LineFromMultiPoint",
				returnGeometryType ) );
		registerFunction( "MakeEnvelope", new StandardSQLFunction( "dmgeo2.ST_MakeEnvelope",
				returnGeometryType ) );
		registerFunction( "MakeLine", new StandardSQLFunction( "dmgeo2.ST_MakeLine",
				returnGeometryType ) );
		registerFunction( "MakePoint", new StandardSQLFunction( "dmgeo2.ST_MakePoint",
				returnGeometryType ) );
		registerFunction( "MakePointM", new StandardSQLFunction( "dmgeo2.ST_MakePointM",
				returnGeometryType ) );
		registerFunction( "MakePolygon", new StandardSQLFunction( "dmgeo2.ST_MakePolygon",
				returnGeometryType ) );
		registerFunction( "Point", new StandardSQLFunction( "dmgeo2.ST_Point",
				returnGeometryType ) );
		registerFunction( "PointZ", new StandardSQLFunction( "dmgeo2.ST_PointZ",
				returnGeometryType ) );
		registerFunction( "PointM", new StandardSQLFunction( "dmgeo2.ST_PointM",
				returnGeometryType ) );
		registerFunction( "PointZM", new StandardSQLFunction( "dmgeo2.ST_PointZM",
				returnGeometryType ) );
		registerFunction( "Polygon", new StandardSQLFunction( "dmgeo2.ST_Polygon",
				returnGeometryType ) );
		registerFunction( "TileEnvelope", new StandardSQLFunction( "dmgeo2.ST_TileEnvelope",
				returnGeometryType ) );
		registerFunction( "Hexagon", new StandardSQLFunction( "dmgeo2.ST_Hexagon",
				returnGeometryType ) );
		registerFunction( "Square", new StandardSQLFunction( "dmgeo2.ST_Square",
				returnGeometryType ) );
		registerFunction( "CreateCircle", new StandardSQLFunction( "dmgeo2.ST_CreateCircle",
				returnGeometryType ) );
		registerFunction( "CreateArc", new StandardSQLFunction( "dmgeo2.ST_CreateArc",
				returnGeometryType ) );
		registerFunction( "CreateArcPolygon", new StandardSQLFunction( "dmgeo2.ST_CreateArcPolygon",
				returnGeometryType ) );
		registerFunction( "CreateAnnulus", new StandardSQLFunction( "dmgeo2.ST_CreateAnnulus",
				returnGeometryType ) );
		registerFunction( "CreateAnnularSector", new StandardSQLFunction( "dmgeo2.ST_CreateAnnularSector",
				returnGeometryType ) );
		registerFunction( "ELLIPSE_POLYGON", new StandardSQLFunction( "dmgeo2.ST_ELLIPSE_POLYGON",
				returnGeometryType ) );
		registerFunction( "CIRCLE_POLYGON", new StandardSQLFunction( "dmgeo2.ST_CIRCLE_POLYGON",
				returnGeometryType ) );
		// ST_GeometryType and GeometryType are two HQL names for two different SQL functions,
		// dmgeo2.ST_GeometryType and dmgeo2.GeometryType. Both are read as strings.
		registerFunction( "ST_GeometryType", new StandardSQLFunction( "dmgeo2.ST_GeometryType",
				StandardBasicTypes.STRING ) );
		registerFunction( "GeometryType", new StandardSQLFunction( "dmgeo2.GeometryType",
				StandardBasicTypes.STRING ) );
		// In this accessor group, geometry parts such as Boundary, EndPoint or PointN come back as
		// the configured type. Counts and dimensions are read as INTEGER and coordinates as
		// DOUBLE.
		registerFunction( "Boundary", new StandardSQLFunction( "dmgeo2.ST_Boundary",
				returnGeometryType ) );
		registerFunction( "BoundingDiagonal", new StandardSQLFunction( "dmgeo2.ST_BoundingDiagonal",
				returnGeometryType ) );
		registerFunction( "CoordDim", new StandardSQLFunction( "dmgeo2.ST_CoordDim",
				StandardBasicTypes.INTEGER ) );
		registerFunction( "Dimension", new StandardSQLFunction( "dmgeo2.ST_Dimension",
				StandardBasicTypes.INTEGER ) );
		registerFunction( "EndPoint", new StandardSQLFunction( "dmgeo2.ST_EndPoint",
				returnGeometryType ) );
		registerFunction( "Envelope", new StandardSQLFunction( "dmgeo2.ST_Envelope",
				returnGeometryType ) );
		registerFunction( "ExteriorRing", new StandardSQLFunction( "dmgeo2.ST_ExteriorRing",
				returnGeometryType ) );
		registerFunction( "GeometryN", new StandardSQLFunction( "dmgeo2.ST_GeometryN",
				returnGeometryType ) );
		// HasArc is read as INTEGER, not BOOLEAN like the Is* checks that follow, so HQL that
		// tests it must compare it with a number.
		registerFunction( "HasArc", new StandardSQLFunction( "dmgeo2.ST_HasArc",
				StandardBasicTypes.INTEGER ) );
		registerFunction( "InteriorRingN", new StandardSQLFunction( "dmgeo2.ST_InteriorRingN",
				returnGeometryType ) );
		registerFunction( "IsClosed", new StandardSQLFunction( "dmgeo2.ST_IsClosed",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "IsCollection", new StandardSQLFunction( "dmgeo2.ST_IsCollection",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "IsEmpty", new StandardSQLFunction( "dmgeo2.ST_IsEmpty",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "IsPolygonCCW", new StandardSQLFunction( "dmgeo2.ST_IsPolygonCCW",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "IsPolygonCW", new StandardSQLFunction( "dmgeo2.ST_IsPolygonCW",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "IsRing", new StandardSQLFunction( "dmgeo2.ST_IsRing",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "IsSimple", new StandardSQLFunction( "dmgeo2.ST_IsSimple",
				StandardBasicTypes.BOOLEAN ) );
		// The ordinate accessors M, X, Y and Z each map to a dmgeo2.ST_ name and are read as
		// DOUBLE.
		registerFunction( "M", new StandardSQLFunction( "dmgeo2.ST_M",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "MemSize", new StandardSQLFunction( "dmgeo2.ST_MemSize",
				StandardBasicTypes.INTEGER ) );
		registerFunction( "NDims", new StandardSQLFunction( "dmgeo2.ST_NDims",
				StandardBasicTypes.INTEGER ) );
		registerFunction( "NPoints", new StandardSQLFunction( "dmgeo2.ST_NPoints",
				StandardBasicTypes.INTEGER ) );
		registerFunction( "NRings", new StandardSQLFunction( "dmgeo2.ST_NRings",
				StandardBasicTypes.INTEGER ) );
		registerFunction( "NumGeometries", new StandardSQLFunction( "dmgeo2.ST_NumGeometries",
				StandardBasicTypes.INTEGER ) );
		registerFunction( "NumInteriorRings", new StandardSQLFunction( "dmgeo2.ST_NumInteriorRings",
				StandardBasicTypes.INTEGER ) );
		// NumInteriorRings and NumInteriorRing are separate entries that point at separate SQL
		// names.
		registerFunction( "NumInteriorRing", new StandardSQLFunction( "dmgeo2.ST_NumInteriorRing",
				StandardBasicTypes.INTEGER ) );
		registerFunction( "NumPatches", new StandardSQLFunction( "dmgeo2.ST_NumPatches",
				StandardBasicTypes.INTEGER ) );
		registerFunction( "NumPoints", new StandardSQLFunction( "dmgeo2.ST_NumPoints",
				StandardBasicTypes.INTEGER ) );
		registerFunction( "PatchN", new StandardSQLFunction( "dmgeo2.ST_PatchN",
				returnGeometryType ) );
		registerFunction( "PointN", new StandardSQLFunction( "dmgeo2.ST_PointN",
				returnGeometryType ) );
		registerFunction( "Points", new StandardSQLFunction( "dmgeo2.ST_Points",
				returnGeometryType ) );
		registerFunction( "StartPoint", new StandardSQLFunction( "dmgeo2.ST_StartPoint",
				returnGeometryType ) );
		registerFunction( "Summary", new StandardSQLFunction( "dmgeo2.ST_Summary",
				StandardBasicTypes.STRING ) );
		registerFunction( "X", new StandardSQLFunction( "dmgeo2.ST_X",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "Y", new StandardSQLFunction( "dmgeo2.ST_Y",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "Z", new StandardSQLFunction( "dmgeo2.ST_Z",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "Zmflag", new StandardSQLFunction( "dmgeo2.ST_Zmflag",
				StandardBasicTypes.INTEGER ) );
		// GET_TYPE is read as INTEGER, while ST_GeometryType and GeometryType above are read as
		// strings.
		registerFunction( "GET_TYPE", new StandardSQLFunction( "dmgeo2.ST_GET_TYPE",
				StandardBasicTypes.INTEGER ) );
		// The editing functions from here to ForcePolygon each return the configured geometry
		// type. Some HQL names add a Geom prefix the SQL name lacks, such as GeomScroll for
		// dmgeo2.ST_Scroll and GeomReverse for dmgeo2.ST_Reverse. An HQL name therefore cannot
		// always be derived by dropping ST_ from the SQL name.
		registerFunction( "AddPoint", new StandardSQLFunction( "dmgeo2.ST_AddPoint",
				returnGeometryType ) );
		registerFunction( "CollectionExtract", new StandardSQLFunction( "dmgeo2.ST_CollectionExtract",
				returnGeometryType ) );
		registerFunction( "CollectionHomogenize", new StandardSQLFunction( "dmgeo2.ST_CollectionHomogenize",
				returnGeometryType ) );
		registerFunction( "CurveToLine", new StandardSQLFunction( "dmgeo2.ST_CurveToLine",
				returnGeometryType ) );
		registerFunction( "GeomScroll", new StandardSQLFunction( "dmgeo2.ST_Scroll",
				returnGeometryType ) );
		registerFunction( "FlipCoordinates", new StandardSQLFunction( "dmgeo2.ST_FlipCoordinates",
				returnGeometryType ) );
		registerFunction( "Force2D", new StandardSQLFunction( "dmgeo2.ST_Force2D",
				returnGeometryType ) );
		registerFunction( "Force3D", new StandardSQLFunction( "dmgeo2.ST_Force3D",
				returnGeometryType ) );
		registerFunction( "Force3DZ", new StandardSQLFunction( "dmgeo2.ST_Force3DZ",
				returnGeometryType ) );
		registerFunction( "Force3DM", new StandardSQLFunction( "dmgeo2.ST_Force3DM",
				returnGeometryType ) );
		registerFunction( "Force4D", new StandardSQLFunction( "dmgeo2.ST_Force4D",
				returnGeometryType ) );
		registerFunction( "ForcePolygonCCW", new StandardSQLFunction( "dmgeo2.ST_ForcePolygonCCW",
				returnGeometryType ) );
		registerFunction( "ForceCollection", new StandardSQLFunction( "dmgeo2.ST_ForceCollection",
				returnGeometryType ) );
		registerFunction( "ForcePolygonCW", new StandardSQLFunction( "dmgeo2.ST_ForcePolygonCW",
				returnGeometryType ) );
		registerFunction( "ForceSFS", new StandardSQLFunction( "dmgeo2.ST_ForceSFS",
				returnGeometryType ) );
		registerFunction( "ForceRHR", new StandardSQLFunction( "dmgeo2.ST_ForceRHR",
				returnGeometryType ) );
		registerFunction( "ForceCurve", new StandardSQLFunction( "dmgeo2.ST_ForceCurve",
				returnGeometryType ) );
		registerFunction( "LineToCurve", new StandardSQLFunction( "dmgeo2.ST_LineToCurve",
				returnGeometryType ) );
		registerFunction( "Multi", new StandardSQLFunction( "dmgeo2.ST_Multi",
				returnGeometryType ) );
		registerFunction( "Normalize", new StandardSQLFunction( "dmgeo2.ST_Normalize",
				returnGeometryType ) );
		registerFunction( "QuantizeCoordinates", new StandardSQLFunction( "dmgeo2.ST_QuantizeCoordinates",
				returnGeometryType ) );
		registerFunction( "RemovePoint", new StandardSQLFunction( "dmgeo2.ST_RemovePoint",
				returnGeometryType ) );
		registerFunction( "RemoveRepeatedPoints", new StandardSQLFunction( "dmgeo2.ST_RemoveRepeatedPoints",
				returnGeometryType ) );
		registerFunction( "GeomReverse", new StandardSQLFunction( "dmgeo2.ST_Reverse",
				returnGeometryType ) );
		registerFunction( "Segmentize", new StandardSQLFunction( "dmgeo2.ST_Segmentize",
				returnGeometryType ) );
		registerFunction( "SetPoint", new StandardSQLFunction( "dmgeo2.ST_SetPoint",
				returnGeometryType ) );
		registerFunction( "ShiftLongitude", new StandardSQLFunction( "dmgeo2.ST_ShiftLongitude",
				returnGeometryType ) );
		registerFunction( "WrapX", new StandardSQLFunction( "dmgeo2.ST_WrapX",
				returnGeometryType ) );
		registerFunction( "SnapToGrid", new StandardSQLFunction( "dmgeo2.ST_SnapToGrid",
				returnGeometryType ) );
		registerFunction( "Snap", new StandardSQLFunction( "dmgeo2.ST_Snap",
				returnGeometryType ) );
		registerFunction( "SwapOrdinates", new StandardSQLFunction( "dmgeo2.ST_SwapOrdinates",
				returnGeometryType ) );
		registerFunction( "ForcePolygon", new StandardSQLFunction( "dmgeo2.ST_ForcePolygon",
				returnGeometryType ) );
		// IsValid is read as BOOLEAN and IsValidReason as STRING. MakeValid and CleanGeometry
		// return the configured type.
		registerFunction( "IsValid", new StandardSQLFunction( "dmgeo2.ST_IsValid",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "IsValidReason", new StandardSQLFunction( "dmgeo2.ST_IsValidReason",
				StandardBasicTypes.STRING ) );
		registerFunction( "MakeValid", new StandardSQLFunction( "dmgeo2.ST_MakeValid",
				returnGeometryType ) );
		registerFunction( "CleanGeometry", new StandardSQLFunction( "dmgeo2.ST_CleanGeometry",
				returnGeometryType ) );
		registerFunction( "SetSRID", new StandardSQLFunction( "dmgeo2.ST_SetSRID",
				returnGeometryType ) );
		registerFunction( "Srid", new StandardSQLFunction( "dmgeo2.ST_SRID",
				StandardBasicTypes.INTEGER ) );
		registerFunction( "Transform", new StandardSQLFunction( "dmgeo2.ST_Transform",
				returnGeometryType ) );
		// The parsers from here to PointFromGeoHash each return the configured geometry type. This
		// covers text, WKB, hash and markup inputs, so results arrive as objects of the chosen
		// model.
		registerFunction( "BdPolyFromText", new StandardSQLFunction( "dmgeo2.ST_BdPolyFromText",
				returnGeometryType ) );
		registerFunction( "BdMPolyFromText", new StandardSQLFunction( "dmgeo2.ST_BdMPolyFromText",
				returnGeometryType ) );
		registerFunction( "GeogFromText", new StandardSQLFunction( "dmgeo2.ST_GeogFromText",
				returnGeometryType ) );
		registerFunction( "GeographyFromText", new StandardSQLFunction( "dmgeo2.ST_GeographyFromText",
				returnGeometryType ) );
		registerFunction( "GeomCollFromText", new StandardSQLFunction( "dmgeo2.ST_GeomCollFromText",
				returnGeometryType ) );
		registerFunction( "GeomFromEWKT", new StandardSQLFunction( "dmgeo2.ST_GeomFromEWKT",
				returnGeometryType ) );
		registerFunction( "GeomFromMARC21", new StandardSQLFunction( "dmgeo2.ST_GeomFromMARC21",
				returnGeometryType ) );
		registerFunction( "GeometryFromText", new StandardSQLFunction( "dmgeo2.ST_GeometryFromText",
				returnGeometryType ) );
		registerFunction( "GeomFromText", new StandardSQLFunction( "dmgeo2.ST_GeomFromText",
				returnGeometryType ) );
		registerFunction( "LineFromText", new StandardSQLFunction( "dmgeo2.ST_LineFromText",
				returnGeometryType ) );
		registerFunction( "MultiLineStringFromText", new StandardSQLFunction( "dmgeo2.ST_MultiLineStringFromText",
				returnGeometryType ) );
		registerFunction( "MLineFromText", new StandardSQLFunction( "dmgeo2.ST_MLineFromText",
				returnGeometryType ) );
		registerFunction( "MultiPointFromText", new StandardSQLFunction( "dmgeo2.ST_MultiPointFromText",
				returnGeometryType ) );
		registerFunction( "MPointFromText", new StandardSQLFunction( "dmgeo2.ST_MPointFromText",
				returnGeometryType ) );
		registerFunction( "MultiPolygonFromText", new StandardSQLFunction( "dmgeo2.ST_MultiPolygonFromText",
				returnGeometryType ) );
		registerFunction( "MPolyFromText", new StandardSQLFunction( "dmgeo2.ST_MPolyFromText",
				returnGeometryType ) );
		registerFunction( "PointFromText", new StandardSQLFunction( "dmgeo2.ST_PointFromText",
				returnGeometryType ) );
		registerFunction( "PolygonFromText", new StandardSQLFunction( "dmgeo2.ST_PolygonFromText",
				returnGeometryType ) );
		registerFunction( "WKTToSQL", new StandardSQLFunction( "dmgeo2.ST_WKTToSQL",
				returnGeometryType ) );
		registerFunction( "GeogFromWKB", new StandardSQLFunction( "dmgeo2.ST_GeogFromWKB",
				returnGeometryType ) );
		registerFunction( "GeomFromEWKB", new StandardSQLFunction( "dmgeo2.ST_GeomFromEWKB",
				returnGeometryType ) );
		registerFunction( "GeomFromWKB", new StandardSQLFunction( "dmgeo2.ST_GeomFromWKB",
				returnGeometryType ) );
		registerFunction( "LineFromWKB", new StandardSQLFunction( "dmgeo2.ST_LineFromWKB",
				returnGeometryType ) );
		registerFunction( "LinestringFromWKB", new StandardSQLFunction( "dmgeo2.ST_LinestringFromWKB",
				returnGeometryType ) );
		registerFunction( "MultiLineFromWKB", new StandardSQLFunction( "dmgeo2.ST_MultiLineFromWKB",
				returnGeometryType ) );
		registerFunction( "PointFromWKB", new StandardSQLFunction( "dmgeo2.ST_PointFromWKB",
				returnGeometryType ) );
		registerFunction( "MultiPointFromWKB", new StandardSQLFunction( "dmgeo2.ST_MultiPointFromWKB",
				returnGeometryType ) );
		registerFunction( "PolygonFromWKB", new StandardSQLFunction( "dmgeo2.ST_PolygonFromWKB",
				returnGeometryType ) );
		registerFunction( "MultiPolyFromWKB", new StandardSQLFunction( "dmgeo2.ST_MultiPolyFromWKB",
				returnGeometryType ) );
		registerFunction( "GeomCollFromWKB", new StandardSQLFunction( "dmgeo2.ST_GeomCollFromWKB",
				returnGeometryType ) );
		registerFunction( "WKBToSQL", new StandardSQLFunction( "dmgeo2.ST_WKBToSQL",
				returnGeometryType ) );
		registerFunction( "Box2dFromGeoHash", new StandardSQLFunction( "dmgeo2.ST_Box2dFromGeoHash",
				returnGeometryType ) );
		registerFunction( "GeomFromGeoHash", new StandardSQLFunction( "dmgeo2.ST_GeomFromGeoHash",
				returnGeometryType ) );
		registerFunction( "GeomFromGML", new StandardSQLFunction( "dmgeo2.ST_GeomFromGML",
				returnGeometryType ) );
		registerFunction( "GeomFromGeoJson", new StandardSQLFunction( "dmgeo2.ST_GeomFromGeoJson",
				returnGeometryType ) );
		registerFunction( "GeomFromKML", new StandardSQLFunction( "dmgeo2.ST_GeomFromKML",
				returnGeometryType ) );
		registerFunction( "GeomFromTWKB", new StandardSQLFunction( "dmgeo2.ST_GeomFromTWKB",
				returnGeometryType ) );
		registerFunction( "GMLToSQL", new StandardSQLFunction( "dmgeo2.ST_GMLToSQL",
				returnGeometryType ) );
		registerFunction( "LineFromEncodedPolyline", new StandardSQLFunction( "dmgeo2.ST_LineFromEncodedPolyline",
				returnGeometryType ) );
		registerFunction( "PointFromGeoHash", new StandardSQLFunction( "dmgeo2.ST_PointFromGeoHash",
				returnGeometryType ) );
		// The output functions read text formats as STRING and binary ones, AsBinary, AsEWKB and
		// AsTWKB, as BINARY, so those arrive as byte arrays. AsHexEWKB is text. AsMVTGeom is the
		// one output entry that returns the configured geometry type.
		registerFunction( "AsEWKT", new StandardSQLFunction( "dmgeo2.ST_AsEWKT",
				StandardBasicTypes.STRING ) );
		registerFunction( "AsText", new StandardSQLFunction( "dmgeo2.ST_AsText",
				StandardBasicTypes.STRING ) );
		registerFunction( "AsBinary", new StandardSQLFunction( "dmgeo2.ST_AsBinary",
				StandardBasicTypes.BINARY ) );
		registerFunction( "AsEWKB", new StandardSQLFunction( "dmgeo2.ST_AsEWKB",
				StandardBasicTypes.BINARY ) );
		registerFunction( "AsHexEWKB", new StandardSQLFunction( "dmgeo2.ST_AsHexEWKB",
				StandardBasicTypes.STRING ) );
		registerFunction( "AsEncodedPolyline", new StandardSQLFunction( "dmgeo2.ST_AsEncodedPolyline",
				StandardBasicTypes.STRING ) );
		registerFunction( "AsGeoJSON", new StandardSQLFunction( "dmgeo2.ST_AsGeoJSON",
				StandardBasicTypes.STRING ) );
		registerFunction( "AsGML", new StandardSQLFunction( "dmgeo2.ST_AsGML",
				StandardBasicTypes.STRING ) );
		registerFunction( "AsKML", new StandardSQLFunction( "dmgeo2.ST_AsKML",
				StandardBasicTypes.STRING ) );
		registerFunction( "AsLatLonText", new StandardSQLFunction( "dmgeo2.ST_AsLatLonText",
				StandardBasicTypes.STRING ) );
		registerFunction( "AsMARC21", new StandardSQLFunction( "dmgeo2.ST_AsMARC21",
				StandardBasicTypes.STRING ) );
		registerFunction( "AsMVTGeom", new StandardSQLFunction( "dmgeo2.ST_AsMVTGeom",
				returnGeometryType ) );
		registerFunction( "AsSVG", new StandardSQLFunction( "dmgeo2.ST_AsSVG",
				StandardBasicTypes.STRING ) );
		registerFunction( "AsTWKB", new StandardSQLFunction( "dmgeo2.ST_AsTWKB",
				StandardBasicTypes.BINARY ) );
		registerFunction( "AsX3D", new StandardSQLFunction( "dmgeo2.ST_AsX3D",
				StandardBasicTypes.STRING ) );
		registerFunction( "GeoHash", new StandardSQLFunction( "dmgeo2.ST_GeoHash",
				StandardBasicTypes.STRING ) );
		// The predicates from here to PointInsideCircle are read as BOOLEAN, except
		// LineCrossingDirection, which is INTEGER. GeomContains, GeomOverlaps and GeomWithin add a
		// Geom prefix in HQL. Intersects3D and DWithin3D move the 3D from the start of the SQL
		// name to the end of the HQL name.
		registerFunction( "Intersects3D", new StandardSQLFunction( "dmgeo2.ST_3Dintersects",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "GeomContains", new StandardSQLFunction( "dmgeo2.ST_Contains",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "ContainsProperly", new StandardSQLFunction( "dmgeo2.ST_ContainsProperly",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "CoveredBy", new StandardSQLFunction( "dmgeo2.ST_CoveredBy",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "Covers", new StandardSQLFunction( "dmgeo2.ST_Covers",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "Crosses", new StandardSQLFunction( "dmgeo2.ST_Crosses",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "LineCrossingDirection", new StandardSQLFunction( "dmgeo2.ST_LineCrossingDirection",
				StandardBasicTypes.INTEGER ) );
		registerFunction( "Disjoint", new StandardSQLFunction( "dmgeo2.ST_Disjoint",
				StandardBasicTypes.BOOLEAN ) );
		// getSpatialRelateSQL writes dmgeo2.ST_Equals and its siblings directly, so those snippets
		// do not depend on these map entries.
		registerFunction( "Equals", new StandardSQLFunction( "dmgeo2.ST_Equals",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "Intersects", new StandardSQLFunction( "dmgeo2.ST_Intersects",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "OrderingEquals", new StandardSQLFunction( "dmgeo2.ST_OrderingEquals",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "GeomOverlaps", new StandardSQLFunction( "dmgeo2.ST_Overlaps",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "Relate", new StandardSQLFunction( "dmgeo2.ST_Relate",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "RelateMatch", new StandardSQLFunction( "dmgeo2.ST_RelateMatch",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "Touches", new StandardSQLFunction( "dmgeo2.ST_Touches",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "GeomWithin", new StandardSQLFunction( "dmgeo2.ST_Within",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "DWithin3D", new StandardSQLFunction( "dmgeo2.ST_3DDWithin",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "DFullyWithin3D", new StandardSQLFunction( "dmgeo2.ST_3DDFullyWithin",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "DFullyWithin", new StandardSQLFunction( "dmgeo2.ST_DFullyWithin",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "DWithin", new StandardSQLFunction( "dmgeo2.ST_DWithin",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "PointInsideCircle", new StandardSQLFunction( "dmgeo2.ST_PointInsideCircle",
				StandardBasicTypes.BOOLEAN ) );
		// The measurements up to Perimeter3D are read as DOUBLE. Entries that build geometry, such
		// as ClosestPoint, LongestLine, MinimumClearanceLine and ShortestLine, return the
		// configured type.
		registerFunction( "Area", new StandardSQLFunction( "dmgeo2.ST_Area",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "Area2D", new StandardSQLFunction( "dmgeo2.ST_Area2D",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "Azimuth", new StandardSQLFunction( "dmgeo2.ST_Azimuth",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "Angle", new StandardSQLFunction( "dmgeo2.ST_Angle",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "ClosestPoint", new StandardSQLFunction( "dmgeo2.ST_ClosestPoint",
				returnGeometryType ) );
		registerFunction( "ClosestPoint3D", new StandardSQLFunction( "dmgeo2.ST_3DClosestPoint",
				returnGeometryType ) );
		// Distance and the later Distance2D are separate entries, mapped to dmgeo2.ST_Distance and
		// dmgeo2.ST_2DDistance.
		registerFunction( "Distance", new StandardSQLFunction( "dmgeo2.ST_Distance",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "Distance3D", new StandardSQLFunction( "dmgeo2.ST_3DDistance",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "DistanceSphere", new StandardSQLFunction( "dmgeo2.ST_DistanceSphere",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "DistanceSpheroid", new StandardSQLFunction( "dmgeo2.ST_DistanceSpheroid",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "FrechetDistance", new StandardSQLFunction( "dmgeo2.ST_FrechetDistance",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "HausdorffDistance", new StandardSQLFunction( "dmgeo2.ST_HausdorffDistance",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "GeomLength", new StandardSQLFunction( "dmgeo2.ST_Length",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "Length2D", new StandardSQLFunction( "dmgeo2.ST_Length2D",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "Length3D", new StandardSQLFunction( "dmgeo2.ST_3DLength",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "LengthSpheroid", new StandardSQLFunction( "dmgeo2.ST_LengthSpheroid",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "Length2DSpheroid", new StandardSQLFunction( "dmgeo2.ST_Length2DSpheroid",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "LongestLine", new StandardSQLFunction( "dmgeo2.ST_LongestLine",
				returnGeometryType ) );
		registerFunction( "LongestLine3D", new StandardSQLFunction( "dmgeo2.ST_3DLongestLine",
				returnGeometryType ) );
		registerFunction( "MaxDistance", new StandardSQLFunction( "dmgeo2.ST_MaxDistance",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "MaxDistance3D", new StandardSQLFunction( "dmgeo2.ST_3DMaxDistance",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "MinimumClearance", new StandardSQLFunction( "dmgeo2.ST_MinimumClearance",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "MinimumClearanceLine", new StandardSQLFunction( "dmgeo2.ST_MinimumClearanceLine",
				returnGeometryType ) );
		registerFunction( "Perimeter", new StandardSQLFunction( "dmgeo2.ST_Perimeter",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "Perimeter2D", new StandardSQLFunction( "dmgeo2.ST_Perimeter2D",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "Perimeter3D", new StandardSQLFunction( "dmgeo2.ST_3DPerimeter",
				StandardBasicTypes.DOUBLE ) );
		// Project returns a geometry, unlike the DOUBLE measures around it.
		registerFunction( "Project", new StandardSQLFunction( "dmgeo2.ST_Project",
				returnGeometryType ) );
		registerFunction( "ShortestLine", new StandardSQLFunction( "dmgeo2.ST_ShortestLine",
				returnGeometryType ) );
		registerFunction( "ShortestLine3D", new StandardSQLFunction( "dmgeo2.ST_3DShortestLine",
				returnGeometryType ) );
		// The overlay and set operations each return the configured type. The HQL names
		// GeomDifference, GeomNode, GeomSplit and GeomUnion add a Geom prefix to the SQL name.
		registerFunction( "ClipByBox2D", new StandardSQLFunction( "dmgeo2.ST_ClipByBox2D",
				returnGeometryType ) );
		registerFunction( "GeomDifference", new StandardSQLFunction( "dmgeo2.ST_Difference",
				returnGeometryType ) );
		registerFunction( "Intersection", new StandardSQLFunction( "dmgeo2.ST_Intersection",
				returnGeometryType ) );
		registerFunction( "GeomNode", new StandardSQLFunction( "dmgeo2.ST_Node",
				returnGeometryType ) );
		registerFunction( "GeomSplit", new StandardSQLFunction( "dmgeo2.ST_Split",
				returnGeometryType ) );
		registerFunction( "SymDifference", new StandardSQLFunction( "dmgeo2.ST_SymDifference",
				returnGeometryType ) );
		registerFunction( "UnaryUnion", new StandardSQLFunction( "dmgeo2.ST_UnaryUnion",
				returnGeometryType ) );
		registerFunction( "SymMetricDifference", new StandardSQLFunction( "dmgeo2.ST_SymMetricDifference",
				returnGeometryType ) );
		registerFunction( "GeomUnion", new StandardSQLFunction( "dmgeo2.ST_Union",
				returnGeometryType ) );
		registerFunction( "Xor", new StandardSQLFunction( "dmgeo2.ST_Xor",
				returnGeometryType ) );
		// UNION_AGG is emitted without a prefix as ST_UNION_AGG and read as BINARY, so a query
		// selecting it receives a byte array rather than a geometry.
		registerFunction( "UNION_AGG", new StandardSQLFunction( "ST_UNION_AGG",
				StandardBasicTypes.BINARY ) );
		registerFunction( "CombineBBox", new StandardSQLFunction( "dmgeo2.ST_CombineBBox",
				returnGeometryType ) );
		// The construction and processing functions up to VoronoiPolygons return the configured
		// type. The exception is Polygonize, which has no prefix and is read as BINARY.
		registerFunction( "GeomBuffer", new StandardSQLFunction( "dmgeo2.ST_Buffer",
				returnGeometryType ) );
		registerFunction( "BuildArea", new StandardSQLFunction( "dmgeo2.ST_BuildArea",
				returnGeometryType ) );
		registerFunction( "Centroid", new StandardSQLFunction( "dmgeo2.ST_Centroid",
				returnGeometryType ) );
		registerFunction( "ConcaveHull", new StandardSQLFunction( "dmgeo2.ST_ConcaveHull",
				returnGeometryType ) );
		registerFunction( "ConvexHull", new StandardSQLFunction( "dmgeo2.ST_ConvexHull",
				returnGeometryType ) );
		registerFunction( "DelaunayTriangles", new StandardSQLFunction( "dmgeo2.ST_DelaunayTriangles",
				returnGeometryType ) );
		registerFunction( "FilterByM", new StandardSQLFunction( "dmgeo2.ST_FilterByM",
				returnGeometryType ) );
		registerFunction( "GeneratePoints", new StandardSQLFunction( "dmgeo2.ST_GeneratePoints",
				returnGeometryType ) );
		registerFunction( "GeometricMedian", new StandardSQLFunction( "dmgeo2.ST_GeometricMedian",
				returnGeometryType ) );
		registerFunction( "LineMerge", new StandardSQLFunction( "dmgeo2.ST_LineMerge",
				returnGeometryType ) );
		registerFunction( "MinimumBoundingCircle", new StandardSQLFunction( "dmgeo2.ST_MinimumBoundingCircle",
				returnGeometryType ) );
		registerFunction( "OrientedEnvelope", new StandardSQLFunction( "dmgeo2.ST_OrientedEnvelope",
				returnGeometryType ) );
		registerFunction( "OffsetCurve", new StandardSQLFunction( "dmgeo2.ST_OffsetCurve",
				returnGeometryType ) );
		registerFunction( "PointOnSurface", new StandardSQLFunction( "dmgeo2.ST_PointOnSurface",
				returnGeometryType ) );
		registerFunction( "Polygonize", new StandardSQLFunction( "ST_Polygonize",
				StandardBasicTypes.BINARY ) );
		registerFunction( "ReducePrecision", new StandardSQLFunction( "dmgeo2.ST_ReducePrecision",
				returnGeometryType ) );
		registerFunction( "SharedPaths", new StandardSQLFunction( "dmgeo2.ST_SharedPaths",
				returnGeometryType ) );
		registerFunction( "Simplify", new StandardSQLFunction( "dmgeo2.ST_Simplify",
				returnGeometryType ) );
		registerFunction( "SimplifyPolygonHull", new StandardSQLFunction( "dmgeo2.ST_SimplifyPolygonHull",
				returnGeometryType ) );
		registerFunction( "SimplifyVW", new StandardSQLFunction( "dmgeo2.ST_SimplifyVW",
				returnGeometryType ) );
		registerFunction( "ChaikinSmoothing", new StandardSQLFunction( "dmgeo2.ST_ChaikinSmoothing",
				returnGeometryType ) );
		registerFunction( "SetEffectiveArea", new StandardSQLFunction( "dmgeo2.ST_SetEffectiveArea",
				returnGeometryType ) );
		registerFunction( "TriangulatePolygon", new StandardSQLFunction( "dmgeo2.ST_TriangulatePolygon",
				returnGeometryType ) );
		registerFunction( "VoronoiLines", new StandardSQLFunction( "dmgeo2.ST_VoronoiLines",
				returnGeometryType ) );
		registerFunction( "VoronoiPolygons", new StandardSQLFunction( "dmgeo2.ST_VoronoiPolygons",
				returnGeometryType ) );
		// Both aggregate entries use SQL names without a prefix and BINARY results, like UNION_AGG
		// and ST_COLLECT above.
		registerFunction( "CENTROID_AGG", new StandardSQLFunction( "ST_CENTROID_AGG",
				StandardBasicTypes.BINARY ) );
		registerFunction( "CONVEXHULL_AGG", new StandardSQLFunction( "ST_CONVEXHULL_AGG",
				StandardBasicTypes.BINARY ) );
		// The affine transforms through TransScale each return the configured type. GeomTranslate
		// is the HQL name for dmgeo2.ST_Translate.
		registerFunction( "Affine", new StandardSQLFunction( "dmgeo2.ST_Affine",
				returnGeometryType ) );
		registerFunction( "Rotate", new StandardSQLFunction( "dmgeo2.ST_Rotate",
				returnGeometryType ) );
		registerFunction( "RotateX", new StandardSQLFunction( "dmgeo2.ST_RotateX",
				returnGeometryType ) );
		registerFunction( "RotateY", new StandardSQLFunction( "dmgeo2.ST_RotateY",
				returnGeometryType ) );
		registerFunction( "RotateZ", new StandardSQLFunction( "dmgeo2.ST_RotateZ",
				returnGeometryType ) );
		registerFunction( "Scale", new StandardSQLFunction( "dmgeo2.ST_Scale",
				returnGeometryType ) );
		registerFunction( "GeomTranslate", new StandardSQLFunction( "dmgeo2.ST_Translate",
				returnGeometryType ) );
		registerFunction( "TransScale", new StandardSQLFunction( "dmgeo2.ST_TransScale",
				returnGeometryType ) );
		// Box2D and Box3D call dmgeo2 names without the ST_ part, as GeometryType and FIND_SRID
		// do. They are declared to return the configured geometry type.
		registerFunction( "Box2D", new StandardSQLFunction( "dmgeo2.Box2D",
				returnGeometryType ) );
		registerFunction( "Box3D", new StandardSQLFunction( "dmgeo2.Box3D",
				returnGeometryType ) );
		registerFunction( "EstimatedExtent", new StandardSQLFunction( "dmgeo2.ST_EstimatedExtent",
				returnGeometryType ) );
		registerFunction( "Expand", new StandardSQLFunction( "dmgeo2.ST_Expand",
				returnGeometryType ) );
		// Extent and Extent3D call ST_Extent and ST_3DExtent without a prefix and are read as
		// BINARY. getSpatialAggregateSQL writes ST_Extent(column) itself and does not use this
		// entry.
		registerFunction( "Extent", new StandardSQLFunction( "ST_Extent",
				StandardBasicTypes.BINARY ) );
		registerFunction( "Extent3D", new StandardSQLFunction( "ST_3DExtent",
				StandardBasicTypes.BINARY ) );
		registerFunction( "FindExtent", new StandardSQLFunction( "dmgeo2.ST_FindExtent",
				returnGeometryType ) );
		registerFunction( "MakeBox2D", new StandardSQLFunction( "dmgeo2.ST_MakeBox2D",
				returnGeometryType ) );
		registerFunction( "MakeBox3D", new StandardSQLFunction( "dmgeo2.ST_3DMakeBox",
				returnGeometryType ) );
		// The bounding coordinates XMax to ZMin are read as DOUBLE.
		registerFunction( "XMax", new StandardSQLFunction( "dmgeo2.ST_XMax",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "XMin", new StandardSQLFunction( "dmgeo2.ST_XMin",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "YMax", new StandardSQLFunction( "dmgeo2.ST_YMax",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "YMin", new StandardSQLFunction( "dmgeo2.ST_YMin",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "ZMax", new StandardSQLFunction( "dmgeo2.ST_ZMax",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "ZMin", new StandardSQLFunction( "dmgeo2.ST_ZMin",
				StandardBasicTypes.DOUBLE ) );
		// The box comparisons and directional predicates up to BoxWithin are read as BOOLEAN, and
		// the box distances as DOUBLE. GeomLeft, GeomBelow, GeomRight and GeomAbove add a Geom
		// prefix to ST_Left, ST_Below, ST_Right and ST_Above.
		registerFunction( "BoxEquals", new StandardSQLFunction( "dmgeo2.ST_BoxEquals",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "Distance2D", new StandardSQLFunction( "dmgeo2.ST_2DDistance",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "Box2DDistance", new StandardSQLFunction( "dmgeo2.ST_Box2DDistance",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "BoxnDDistance", new StandardSQLFunction( "dmgeo2.ST_BoxnDDistance",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "Box2DIntersects", new StandardSQLFunction( "dmgeo2.ST_Box2DIntersects",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "EnvIntersects", new StandardSQLFunction( "dmgeo2.ST_EnvIntersects",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "Env2DIntersects", new StandardSQLFunction( "dmgeo2.ST_Env2DIntersects",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "EnvnDIntersects", new StandardSQLFunction( "dmgeo2.ST_EnvnDIntersects",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "BoxnDIntersects", new StandardSQLFunction( "dmgeo2.ST_BoxnDIntersects",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "GeomLeft", new StandardSQLFunction( "dmgeo2.ST_Left",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "GeomBelow", new StandardSQLFunction( "dmgeo2.ST_Below",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "GeomRight", new StandardSQLFunction( "dmgeo2.ST_Right",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "GeomAbove", new StandardSQLFunction( "dmgeo2.ST_Above",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "StrictLeft", new StandardSQLFunction( "dmgeo2.ST_StrictLeft",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "StrictBelow", new StandardSQLFunction( "dmgeo2.ST_StrictBelow",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "StrictRight", new StandardSQLFunction( "dmgeo2.ST_StrictRight",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "StrictAbove", new StandardSQLFunction( "dmgeo2.ST_StrictAbove",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "Accordance", new StandardSQLFunction( "dmgeo2.ST_Accordance",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "BoxContains", new StandardSQLFunction( "dmgeo2.ST_BoxContains",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "BoxWithin", new StandardSQLFunction( "dmgeo2.ST_BoxWithin",
				StandardBasicTypes.BOOLEAN ) );
		// BoxToGeom returns the configured geometry type. MBR_AGG, which follows, has no prefix
		// and is read as BINARY.
		registerFunction( "BoxToGeom", new StandardSQLFunction( "dmgeo2.ST_BoxToGeom",
				returnGeometryType ) );
		registerFunction( "MBR_AGG", new StandardSQLFunction( "ST_MBR_AGG",
				StandardBasicTypes.BINARY ) );
		// For linear referencing, point and substring results return the configured type, while
		// LineLocatePoint and InterpolatePoint are read as DOUBLE.
		registerFunction( "LineInterpolatePoint", new StandardSQLFunction( "dmgeo2.ST_LineInterpolatePoint",
				returnGeometryType ) );
		registerFunction( "LineInterpolatePoint3D", new StandardSQLFunction( "dmgeo2.ST_3DLineInterpolatePoint",
				returnGeometryType ) );
		registerFunction( "LineInterpolatePoints", new StandardSQLFunction( "dmgeo2.ST_LineInterpolatePoints",
				returnGeometryType ) );
		registerFunction( "LineLocatePoint", new StandardSQLFunction( "dmgeo2.ST_LineLocatePoint",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "LineSubstring", new StandardSQLFunction( "dmgeo2.ST_LineSubstring",
				returnGeometryType ) );
		registerFunction( "LocateAlong", new StandardSQLFunction( "dmgeo2.ST_LocateAlong",
				returnGeometryType ) );
		registerFunction( "LocateBetween", new StandardSQLFunction( "dmgeo2.ST_LocateBetween",
				returnGeometryType ) );
		registerFunction( "LocateBetweenElevations", new StandardSQLFunction( "dmgeo2.ST_LocateBetweenElevations",
				returnGeometryType ) );
		registerFunction( "InterpolatePoint", new StandardSQLFunction( "dmgeo2.ST_InterpolatePoint",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "AddMeasure", new StandardSQLFunction( "dmgeo2.ST_AddMeasure",
				returnGeometryType ) );
		// For trajectories, IsValidTrajectory and CPAWithin are read as BOOLEAN, and
		// ClosestPointOfApproach and DistanceCPA as DOUBLE.
		registerFunction( "IsValidTrajectory", new StandardSQLFunction( "dmgeo2.ST_IsValidTrajectory",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "ClosestPointOfApproach", new StandardSQLFunction( "dmgeo2.ST_ClosestPointOfApproach",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "DistanceCPA", new StandardSQLFunction( "dmgeo2.ST_DistanceCPA",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "CPAWithin", new StandardSQLFunction( "dmgeo2.ST_CPAWithin",
				StandardBasicTypes.BOOLEAN ) );
		// Among the 3D and solid operations, Area3D and Volume are read as DOUBLE, Orientation as
		// INTEGER, and IsPlanar and IsSolid as BOOLEAN. The rest return the configured type.
		registerFunction( "Area3D", new StandardSQLFunction( "dmgeo2.ST_3DArea",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "Intersection3D", new StandardSQLFunction( "dmgeo2.ST_3DIntersection",
				returnGeometryType ) );
		registerFunction( "Difference3D", new StandardSQLFunction( "dmgeo2.ST_3DDifference",
				returnGeometryType ) );
		registerFunction( "Union3D", new StandardSQLFunction( "dmgeo2.ST_3DUnion",
				returnGeometryType ) );
		registerFunction( "ApproximateMedialAxis", new StandardSQLFunction( "dmgeo2.ST_ApproximateMedialAxis",
				returnGeometryType ) );
		registerFunction( "ConstrainedDelaunayTriangles", new StandardSQLFunction( "dmgeo2.ST_ConstrainedDelaunayTriangles",
				returnGeometryType ) );
		registerFunction( "Extrude", new StandardSQLFunction( "dmgeo2.ST_Extrude",
				returnGeometryType ) );
		registerFunction( "ForceLHR", new StandardSQLFunction( "dmgeo2.ST_ForceLHR",
				returnGeometryType ) );
		registerFunction( "IsPlanar", new StandardSQLFunction( "dmgeo2.ST_IsPlanar",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "IsSolid", new StandardSQLFunction( "dmgeo2.ST_IsSolid",
				StandardBasicTypes.BOOLEAN ) );
		registerFunction( "MakeSolid", new StandardSQLFunction( "dmgeo2.ST_MakeSolid",
				returnGeometryType ) );
		registerFunction( "MinkowskiSum", new StandardSQLFunction( "dmgeo2.ST_MinkowskiSum",
				returnGeometryType ) );
		registerFunction( "Orientation", new StandardSQLFunction( "dmgeo2.ST_Orientation",
				StandardBasicTypes.INTEGER ) );
		registerFunction( "StraightSkeleton", new StandardSQLFunction( "dmgeo2.ST_StraightSkeleton",
				returnGeometryType ) );
		registerFunction( "Tesselate", new StandardSQLFunction( "dmgeo2.ST_Tesselate",
				returnGeometryType ) );
		registerFunction( "Volume", new StandardSQLFunction( "dmgeo2.ST_Volume",
				StandardBasicTypes.DOUBLE ) );
		// CONVERT_UNIT is read as DOUBLE. GeomToGeog and GeogToGeom both return the same
		// configured type, so the Java side sees no separate geography type.
		registerFunction( "CONVERT_UNIT", new StandardSQLFunction( "dmgeo2.ST_CONVERT_UNIT",
				StandardBasicTypes.DOUBLE ) );
		registerFunction( "GeomToGeog", new StandardSQLFunction( "dmgeo2.ST_GeomToGeog",
				returnGeometryType ) );
		registerFunction( "GeogToGeom", new StandardSQLFunction( "dmgeo2.ST_GeogToGeom",
				returnGeometryType ) );

		// SELF_UNION through HasBBox close the list. Of these, only HasBBox is read as BOOLEAN.
		registerFunction( "SELF_UNION", new StandardSQLFunction( "dmgeo2.ST_SELF_UNION",
				returnGeometryType ) );
		registerFunction( "GeomFromGserialized", new StandardSQLFunction( "dmgeo2.ST_GeomFromGserialized",
				returnGeometryType ) );
		registerFunction( "AddBBox", new StandardSQLFunction( "dmgeo2.ST_AddBBox",
				returnGeometryType ) );
		registerFunction( "DropBBox", new StandardSQLFunction( "dmgeo2.ST_DropBBox",
				returnGeometryType ) );
		registerFunction( "HasBBox", new StandardSQLFunction( "dmgeo2.ST_HasBBox",
				StandardBasicTypes.BOOLEAN ) );
		
	}


	/**
	 * Hibernate calls this with the service registry during bootstrap. It is the only caller of
	 * mkDescriptor here, so the spatial column type and every function above are registered during
	 * this call. Before it runs, supports cannot see any name from registerSpatialFunctions. A
	 * second call runs the whole registration again.
	 */
	@Override
	public void contributeTypes(TypeContributions typeContributions, ServiceRegistry serviceRegistry) {
		super.contributeTypes(typeContributions, serviceRegistry);

		// Besides returning the descriptor, this call sets serviceRegistry and geoModelType and
		// fills the function map.
		DmGeometryTypeDescriptor descriptor = mkDescriptor(serviceRegistry);

		// Both Geolatte and JTS types are contributed whatever the setting, and they share one
		// descriptor. The setting only decides the type name mapped to Types.STRUCT and the return
		// type of the registered functions.
		typeContributions.contributeType(new GeolatteGeometryType(descriptor));
		typeContributions.contributeType(new JTSGeometryType(descriptor));

		// Java type descriptors for both models are contributed through their shared INSTANCE
		// constants, so Hibernate knows both geometry class families whatever the setting.
		typeContributions.contributeJavaTypeDescriptor(GeolatteGeometryJavaTypeDescriptor.INSTANCE);
		typeContributions.contributeJavaTypeDescriptor(JTSGeometryJavaTypeDescriptor.INSTANCE);
	}


	/**
	 * Emits three placeholders, bound in order: the geometry, the distance, then the value
	 * compared with the function result. For column "geom" it yields "(
	 * dmgeo2.ST_DWithin(geom,?,?) = ?)". columnName is concatenated as given, without quoting.
	 */
	@Override
	public String getDWithinSQL(String columnName) {
		return "( dmgeo2.ST_DWithin(" + columnName + ",?,?) = ?)";
	}

	public String getGeogDWithinSQL(String columnName) {
		return "( dmgeo2.ST_DWithin(" + columnName + ",?,?,?) = ?)";
	}

	/**
	 * One placeholder, for the SRID. For column "geom" it yields "( dmgeo2.ST_Srid(geom) = ?)".
	 */
	@Override
	public String getHavingSridSQL(String columnName) {
		return "( dmgeo2.ST_Srid(" + columnName + ") = ?)";
	}

	/**
	 * Takes no parameter. With isEmpty true it returns " dmgeo2.ST_IsEmpty(geom) " unwrapped. With
	 * false it returns "( NOT  dmgeo2.ST_IsEmpty(geom) )", where the double space comes from the
	 * leading space of emptyExpr. There is no = comparison, so the expression itself must serve as
	 * the condition.
	 */
	public String getIsEmptySQL(String columnName, boolean isEmpty) {
		String emptyExpr = " dmgeo2.ST_IsEmpty(" + columnName + ") ";
		return  isEmpty ? emptyExpr : "( NOT " + emptyExpr + ")" ;
	}

	/**
	 * Only SpatialAggregate.EXTENT is handled. For column "geom" it gives "ST_Extent(geom)",
	 * without the dmgeo2 prefix. Every other code throws IllegalArgumentException.
	 */
	@Override
	public String getSpatialAggregateSQL(String columnName, int aggregation) {
		switch ( aggregation ) {
			case SpatialAggregate.EXTENT:
				StringBuilder stbuf = new StringBuilder();
				stbuf.append( "ST_Extent(" ).append( columnName ).append( ")" );
				return stbuf.toString();
			default:
				throw new IllegalArgumentException(
						"Aggregation of type " + aggregation + " are not supported by this dialect"
				);
		}
	}

	/**
	 * One placeholder, for the filter geometry. For "geom" it yields "dmgeo2.ST_Intersects(geom,
	 * ?)", with no comparison and no outer parentheses, unlike getDWithinSQL.
	 */
	@Override
	public String getSpatialFilterExpression(String columnName) {
		return "dmgeo2.ST_Intersects(" + columnName + ", ?)";
	}

	/**
	 * Maps the SpatialRelation codes EQUALS to INTERSECTS to dmgeo2 predicates. The column is
	 * always the first argument and the bound geometry the second, which matters for the
	 * asymmetric ones. For example, WITHIN on "geom" gives "dmgeo2.ST_Within(geom, ?) ", meaning
	 * the column lies within the parameter, with a trailing space.
	 */
	@Override
	public String getSpatialRelateSQL(String columnName, int spatialRelation) {
		// The prefix is appended before the switch, and each case adds only the function name. An
		// unknown code throws before any further text is built.
		StringBuffer sql = new StringBuffer( "dmgeo2." );
		switch ( spatialRelation ) {
			case SpatialRelation.EQUALS:
				sql.append( "ST_Equals" );
				break;
			case SpatialRelation.DISJOINT:
				sql.append( "ST_Disjoint" );
				break;
			case SpatialRelation.TOUCHES:
				sql.append( "ST_Touches" );
				break;
			case SpatialRelation.CROSSES:
				sql.append( "ST_Crosses" );
				break;
			case SpatialRelation.WITHIN:
				sql.append( "ST_Within" );
				break;
			case SpatialRelation.OVERLAPS:
				sql.append( "ST_Overlaps" );
				break;
			case SpatialRelation.CONTAINS:
				sql.append( "ST_Contains" );
				break;
			case SpatialRelation.INTERSECTS:
				sql.append( "ST_Intersects" );
				break;
			default:
				throw new IllegalArgumentException(
						"Spatial relation is not known by this dialect"
				);
		}
		// Shared tail for every case: the column first, one placeholder for the other geometry,
		// then a trailing space.
		sql.append( "(" ).append( columnName ).append( ", ?) " );
		return sql.toString();
	}

	/**
	 * Answers from the dialect's registered function map: true when an entry exists under
	 * function.toString(), false otherwise. The result reflects the registrations made so far.
	 * Called before contributeTypes, it misses everything from registerSpatialFunctions. A
	 * SpatialFunction whose text matches no registered key gives false.
	 */
	@Override
	public boolean supports(SpatialFunction function) {
		if ( getFunctions().get( function.toString() ) != null ) {
			return true;
		}
		return false;
	}

	/**
	 * Always true, which tells Hibernate Spatial it may use getSpatialFilterExpression.
	 */
	@Override
	public boolean supportsFiltering() {
		return true;
	}


}
