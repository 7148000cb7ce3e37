#!/bin/bash
# Catalogs the copies in <mount>/DB (and the PITR archive location), switches the database to them and recovers it (until the PITR time if given).
# Arguments: $1 source SID, $2 destination SID, $3 mount target, $4 ORACLE_HOME, $5 major version, $6 GI type, $7 DB unique name, $8 parallelism,
# $9 PITR time (YYYY-MM-DD HH24:MI:SS) or NONE, $10 archive location or NONE.
export ORACLE_SID=$2 ORACLE_HOME=$4
PITR="$9"
ARCH="${10}"
$4/bin/rman target / <<EOF
configure device type disk parallelism $8;
catalog start with '$3/DB/' noprompt;
$([ "$ARCH" != NONE ] && echo "catalog start with '$ARCH/' noprompt;")
switch database to copy;
run {
$([ "$PITR" != NONE ] && echo "set until time \"to_date('$PITR', 'YYYY-MM-DD HH24:MI:SS')\";")
recover database;
}
EOF
