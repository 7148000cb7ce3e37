#!/bin/bash
# Creates the destination spfile on the mount from the prepared pfile, points the Oracle home at it and starts the instance nomount.
# Arguments: $1 source SID, $2 destination SID, $3 mount target, $4 ORACLE_HOME, $5 DB unique name.
export ORACLE_SID=$2 ORACLE_HOME=$4
echo "spfile='$3/DB/spfile$2.ora'" > $4/dbs/init$2.ora
$4/bin/sqlplus -s / as sysdba <<EOF
create spfile='$3/DB/spfile$2.ora' from pfile='$3/DB/init$2.ora';
startup nomount
EOF
