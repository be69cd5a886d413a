#!/bin/bash
# Lays out an example server home in the folder it is given, ready for the service-pack install:
# the new (empty) bundled PostgreSQL in pgsql/ and the old one in Patch/.../pgsql_old/, both started
# on free loopback ports with trust authentication, the old one holding a few product tables.
# Run as root, the PostgreSQL servers run as the postgres user. Usage: layout-server-home.sh <folder>
set -e
[ -n "$1" ] || { echo "usage: $0 <folder>" >&2; exit 2; }
REPO=$(cd "$(dirname "$0")/.." && pwd)
RES=$REPO/src/main/resources
mkdir -p "$1"
HOME_DIR=$(cd "$1" && pwd)
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
prop() { sed -n "s/^$1=//p" "$RES/ppm/pgmigrate-ppm.properties"; }
OLD_PG=$HOME_DIR/Patch/$(prop patchversion)/$(prop context)/PostInstall/pg_migrate/pgsql_old
BKP=$HOME_DIR/Patch/12_7_Migration_Backup
CSTORE=$HOME_DIR/product_package/extensions/CStore/linux
DB=opmanagerdb

as_pg() { if [ "$(id -u)" = 0 ]; then su postgres -c "$1"; else sh -c "$1"; fi; }
free_port() { local p=$1; while (echo > /dev/tcp/127.0.0.1/$p) 2>/dev/null; do p=$((p + 1)); done; echo $p; }
psql_on() { "$PGBIN/psql" -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -U postgres -p "$@"; }

mkdir -p "$HOME_DIR"/{bin,lib,logs,conf/Persistence,conf/netflow,pgsql/ext_conf} "$OLD_PG/ext_conf" "$BKP"/{conf,bin} \
    "$CSTORE"/{lib/postgresql,include,share/postgresql/extension}
chmod 755 "$HOME_DIR"
cp "$RES"/bin/*.sh "$HOME_DIR/bin/"
cp "$RES/conf/pgmigratelistener-config.xml" "$HOME_DIR/conf/"
ln -sfn "$PGBIN" "$HOME_DIR/pgsql/bin"
ln -sfn "$PGBIN" "$OLD_PG/bin"
echo "work_mem = '8MB'" > "$HOME_DIR/pgsql/ext_conf/postgres_ext.conf"
echo "# customer settings" > "$HOME_DIR/pgsql/ext_conf/zz_itom_ext.conf"
echo "shared_preload_libraries = 'cstore_fdw'" > "$HOME_DIR/pgsql/ext_conf/tt_cstore_ext.conf"
echo "cstore_fdw library" > "$CSTORE/lib/postgresql/cstore_fdw.so"
echo "cstore_fdw header" > "$CSTORE/include/cstore_fdw.h"
echo "default_version = '1.7'" > "$CSTORE/share/postgresql/extension/cstore_fdw.control"
cat > "$HOME_DIR/conf/Persistence/persistence-configurations.xml" <<EOF
<persistence-configurations>
    <configuration name="DBName" value="postgres"/>
    <configuration name="StartDBServer" value="true"/>
    <configuration name="DSAdapter" value="postgres"/>
</persistence-configurations>
EOF
printf 'Critical=1\nTrouble=2\nAttention=3\nServiceDown=4\nClear=5\nInfo=6\n' > "$HOME_DIR/conf/severity.properties"
cat > "$HOME_DIR/conf/netflow/HighperfVersions.xml" <<EOF
<HighperfVersions>
    <Version Build_version="126500" HighPerf_version="50100" Installed_date="01 Nov 2026 10:00:00 AM"/>
</HighperfVersions>
EOF

for PG_HOME in "$HOME_DIR/pgsql" "$OLD_PG"; do
    mkdir -p "$PG_HOME/data"
    if [ "$(id -u)" = 0 ]; then chown postgres "$PG_HOME/data"; fi
    as_pg "'$PGBIN/initdb' -D '$PG_HOME/data' -A trust -U postgres -E UTF8 --no-locale > /dev/null"
done
NEW_PORT=$(free_port $((20000 + RANDOM % 20000)))
sh "$HOME_DIR/bin/startPgSQL.sh" "$HOME_DIR/pgsql" "$NEW_PORT" > /dev/null
OLD_PORT=$(free_port $((NEW_PORT + 10)))
sh "$HOME_DIR/bin/startPgSQL.sh" "$OLD_PG" "$OLD_PORT" > /dev/null

psql_on "$NEW_PORT" -d postgres -c "CREATE DATABASE $DB" -c "CREATE ROLE rouser LOGIN"
psql_on "$OLD_PORT" -d postgres -c "CREATE DATABASE $DB" -c "CREATE DATABASE apmplugindb"
psql_on "$OLD_PORT" -d apmplugindb -c "CREATE TABLE AM_Monitors (ID BIGINT PRIMARY KEY, NAME VARCHAR(100)); INSERT INTO AM_Monitors VALUES (1, 'web-1'), (2, 'db-1');"
TODAY=$(date +%-m_%-d_%Y)
psql_on "$OLD_PORT" -d "$DB" <<EOF
CREATE TABLE MetaTable (ARCHIVETABLENAME VARCHAR(100), LOOKUPTABLENAME VARCHAR(100), FROMTIME BIGINT, ENDTIME BIGINT);
INSERT INTO MetaTable VALUES ('10_2026', 'DownTime', 1000, 1500), ('10_2026', 'DownTime', 1200, 2000),
    ('11_2026', 'DownTime', 2000, 3000), ('11_2026', 'IfRaw', 2000, 3000), ('12_2026', 'DownTime', 3000, -1);
CREATE TABLE DownTime10_2026 (MOID BIGINT, TTIME BIGINT);
CREATE TABLE DownTime11_2026 (MOID BIGINT, TTIME BIGINT);
CREATE TABLE DownTime12_2026 (MOID BIGINT, TTIME BIGINT);
CREATE TABLE IFRAW_11_2026 (MOID BIGINT, TTIME BIGINT, INOCTETS BIGINT);
INSERT INTO DownTime10_2026 SELECT g, 1000 + g FROM generate_series(1, 20) g;
INSERT INTO DownTime11_2026 SELECT g, 2000 + g FROM generate_series(1, 30) g;
INSERT INTO DownTime12_2026 SELECT g, 3000 + g FROM generate_series(1, 5) g;
INSERT INTO IFRAW_11_2026 SELECT g, 2000 + g, g * 100 FROM generate_series(1, 40) g;
CREATE TABLE statsdata1_1_2020 (POLLID BIGINT, VAL BIGINT, TTIME BIGINT);
INSERT INTO statsdata1_1_2020 SELECT g, g * 2, g FROM generate_series(1, 25) g;
CREATE TABLE statsdata$TODAY (POLLID BIGINT, VAL BIGINT, TTIME BIGINT);
INSERT INTO statsdata$TODAY VALUES (1, 7, 1);
CREATE TABLE NCMOperationAudit (ID BIGINT PRIMARY KEY, OPERATION VARCHAR(100));
CREATE TABLE NCMRecordedFile (ID BIGINT PRIMARY KEY, AUDITID BIGINT REFERENCES NCMOperationAudit(ID), FILENAME VARCHAR(200));
INSERT INTO NCMOperationAudit SELECT g, 'backup' FROM generate_series(1, 10) g;
INSERT INTO NCMRecordedFile SELECT g, g, 'config_' || g || '.txt' FROM generate_series(1, 10) g;
CREATE TABLE ManagedObject (MOID BIGINT PRIMARY KEY, NAME VARCHAR(100), TYPE VARCHAR(50));
INSERT INTO ManagedObject VALUES (101, 'router-1', 'Router'), (301, 'probe-east', 'Region');
CREATE TABLE RegionalServerInfo (NAME VARCHAR(100));
INSERT INTO RegionalServerInfo VALUES ('probe-east');
CREATE TABLE System_Properties (CATEGORY VARCHAR(50), PARAMETER VARCHAR(100), PARAMVALUE VARCHAR(100));
INSERT INTO System_Properties VALUES ('Application', 'HighPerfVersion', '50100');
CREATE TABLE DBCredentialsAudit (USERNAME VARCHAR(50), PASSWORD VARCHAR(100));
INSERT INTO DBCredentialsAudit VALUES ('postgres', 'postgres');
EOF

printf 'url=jdbc:postgresql://localhost:%s/%s\nusername=postgres\npassword=\nro_username=rouser\n' "$NEW_PORT" "$DB" > "$HOME_DIR/conf/database_params.conf"
printf 'url=jdbc:postgresql://localhost:%s/%s\nusername=postgres\npassword=\n' "$OLD_PORT" "$DB" > "$BKP/conf/database_params.conf"
echo "server home $HOME_DIR: new PostgreSQL on port $NEW_PORT, old PostgreSQL on port $OLD_PORT"
