#!/bin/bash
# Starts a non-exclusive PostgreSQL backup in one open session, waits until the lock file holds 1, then stops it.
# Arguments: port dbName dbUser dbPassword lockFile dbHomeDir
export PGPASSWORD="$4"
PSQL=("$6/bin/psql" -h 127.0.0.1 -p "$1" -d "$2" -U "$3" -X -At -v ON_ERROR_STOP=1)
VERSION=$("${PSQL[@]}" -c "SHOW server_version_num") || exit 1
if [ "$VERSION" -ge 150000 ]; then
    START="pg_backup_start('acc_backup', true)"; STOP="pg_backup_stop()"
else
    START="pg_start_backup('acc_backup', true, false)"; STOP="pg_stop_backup(false)"
fi
{
    echo "SELECT $START;"
    # a comment line each second ends this loop (SIGPIPE) once psql has quit on an error
    until [ "$(cat "$5")" = "1" ]; do sleep 1; echo "-- waiting"; done
    echo "SELECT $STOP;"
} | "${PSQL[@]}"
