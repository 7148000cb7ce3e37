#!/bin/bash
# When the SID changes: renames the open database to the destination SID with nid, sets db_name and opens it with resetlogs.
# Arguments: $1 source SID, $2 destination SID, $3 mount target, $4 ORACLE_HOME, $5 nid target, $6 DB unique name, $7 spfile directory.
[ "$1" = "$2" ] && exit 0
export ORACLE_SID=$2 ORACLE_HOME=$4
$4/bin/sqlplus -s / as sysdba <<EOF
shutdown immediate
startup mount
EOF
echo Y | $4/bin/nid target=$5 dbname=$2
$4/bin/sqlplus -s / as sysdba <<EOF
startup nomount
alter system set db_name='$2' scope=spfile;
shutdown immediate
startup mount
alter database open resetlogs;
EOF
