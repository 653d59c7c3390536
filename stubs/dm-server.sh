#!/usr/bin/env bash
# Stand-in for the DM server and its DMGEO2 package, which can't be had here: PostgreSQL 15 with
# PostGIS 3 from Debian's packages, on localhost only, set up as DMGEO2 looks to the dialect.
# It installs what is missing, starts the server and (re)creates the schemas; run twice, it still works.
# The database, user and password it makes are the defaults of the stand-in driver's settings.
set -euo pipefail
DB=${DM_DB:-dm}
DB_USER=${DM_USER:-dm}
DB_PASSWORD=${DM_PASSWORD:-dm}

if ! dpkg -s postgresql-15 postgresql-15-postgis-3 >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql postgresql-15-postgis-3
fi
if ! pg_lsclusters -h | grep -q '^15 \+main '; then
	pg_createcluster 15 main
fi
pg_conftool 15 main set listen_addresses localhost
pg_ctlcluster 15 main status >/dev/null || pg_ctlcluster 15 main start

as_postgres() { runuser -u postgres -- "$@"; }
as_postgres psql -q -v ON_ERROR_STOP=1 -v user="$DB_USER" -v password="$DB_PASSWORD" <<'SQL'
SELECT NOT EXISTS (SELECT FROM pg_roles WHERE rolname = :'user') AS missing \gset
\if :missing
CREATE ROLE :"user" LOGIN;
\endif
ALTER ROLE :"user" PASSWORD :'password';
SQL
if [ -z "$(as_postgres psql -tAc "SELECT 1 FROM pg_database WHERE datname = '$DB'")" ]; then
	as_postgres createdb -O "$DB_USER" "$DB"
fi

as_postgres psql -q -v ON_ERROR_STOP=1 -v db="$DB" -v user="$DB_USER" -d "$DB" <<'SQL'
CREATE SCHEMA IF NOT EXISTS dmgeo2 AUTHORIZATION :"user";
CREATE EXTENSION IF NOT EXISTS postgis SCHEMA dmgeo2;
CREATE SCHEMA IF NOT EXISTS sysgeo2 AUTHORIZATION :"user";
ALTER DATABASE :"db" SET search_path = sysgeo2, dmgeo2, public;
SET search_path = sysgeo2, dmgeo2, public;

-- SYSGEO2.ST_Geometry, the column type of the dialect's DDL.
SELECT NOT EXISTS (SELECT FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace
		WHERE n.nspname = 'sysgeo2' AND t.typname = 'st_geometry') AS missing \gset
\if :missing
CREATE DOMAIN sysgeo2.st_geometry AS dmgeo2.geometry;
\endif

-- DM compares a boolean function result with 1 or 0 (HQL's "= true" is written "= 1").
CREATE OR REPLACE FUNCTION sysgeo2.boolean_eq_integer(b boolean, i integer) RETURNS boolean
	LANGUAGE sql IMMUTABLE AS 'SELECT b = (i <> 0)';
SELECT NOT EXISTS (SELECT FROM pg_operator WHERE oprname = '='
		AND oprleft = 'boolean'::regtype AND oprright = 'integer'::regtype) AS missing \gset
\if :missing
CREATE OPERATOR sysgeo2.= (LEFTARG = boolean, RIGHTARG = integer, FUNCTION = sysgeo2.boolean_eq_integer);
\endif

-- DM's ST_Extent gives a geometry (PostGIS's gives box2d); sysgeo2 comes first on the search path.
CREATE OR REPLACE FUNCTION sysgeo2.st_extent_step(box geometry, g geometry) RETURNS geometry
	LANGUAGE sql IMMUTABLE AS 'SELECT dmgeo2.ST_Envelope(dmgeo2.ST_Collect(box, dmgeo2.ST_Force2D(g)))';
CREATE OR REPLACE AGGREGATE sysgeo2.st_extent(geometry) (SFUNC = sysgeo2.st_extent_step, STYPE = geometry);

-- DM's four-argument ST_DWithin on geometries: the distance in metres, on the spheroid or the sphere.
CREATE OR REPLACE FUNCTION dmgeo2.st_dwithin(g1 geometry, g2 geometry, distance float8, use_spheroid boolean)
	RETURNS boolean LANGUAGE sql IMMUTABLE
	AS 'SELECT dmgeo2.ST_DWithin(g1::dmgeo2.geography, g2::dmgeo2.geography, distance, use_spheroid)';
SQL
echo "DM stand-in: PostgreSQL with PostGIS on localhost:$(pg_conftool -s 15 main show port), database $DB, user $DB_USER"
