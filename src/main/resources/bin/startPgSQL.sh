#!/bin/sh
# Starts the PostgreSQL server of <pg home> (its data folder) on <port>, on loopback.
# PostgreSQL's server refuses to run as root: run by root, this acts as the postgres user.
# Usage: startPgSQL.sh <pg home> <port>
PG_HOME=$1
PORT=$2
CMD="mkdir -p '$PG_HOME/data/pg_log' && '$PG_HOME/bin/pg_ctl' -D '$PG_HOME/data' -o '-p $PORT -c listen_addresses=localhost -k /tmp' -l '$PG_HOME/data/pg_log/postgresql.log' -w -t 120 start"
if [ "$(id -u)" = 0 ]; then
    su postgres -c "$CMD"
else
    sh -c "$CMD"
fi
