#!/bin/sh
# Stops the PostgreSQL server of <pg home>, when it runs; run by root, this acts as the postgres user.
# Usage: stopPgSQL.sh <pg home>
PG_HOME=$1
CMD="'$PG_HOME/bin/pg_ctl' -D '$PG_HOME/data' status > /dev/null || { echo 'server is not running'; exit 0; }
'$PG_HOME/bin/pg_ctl' -D '$PG_HOME/data' -m fast -w -t 120 stop"
if [ "$(id -u)" = 0 ]; then
    su postgres -c "$CMD"
else
    sh -c "$CMD"
fi
