#!/bin/sh
# Gives the postgres user the data and ext_conf folders of the bundled PostgreSQL ($DB_HOME),
# as its server refuses to run as root.
[ -n "$DB_HOME" ] || DB_HOME="$(cd "$(dirname "$0")/.." && pwd)/pgsql" # setcommonenv
if [ "$(id -u)" = 0 ]; then
    chown -R postgres "$DB_HOME/data" "$DB_HOME/ext_conf"
fi
chmod 700 "$DB_HOME/data"
