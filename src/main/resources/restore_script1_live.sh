#!/bin/bash
# When the SID changes: renames the mounted database with nid, sets db_name and opens it with resetlogs; then writes the password file and sets the user's password.
# Arguments: $1 source SID, $2 destination SID, $3 mount target, $4 ORACLE_HOME, $5 nid target, $6 DB unique name, $7 new password, $8 major version, $9 spfile directory, $10 database user.
export ORACLE_SID=$2 ORACLE_HOME=$4
if [ "${1^^}" != "${2^^}" ]; then
  echo Y | $4/bin/nid target=$5 dbname=$2
  $4/bin/sqlplus -s / as sysdba <<EOF
startup nomount
alter system set db_name='$2' scope=spfile;
shutdown immediate
startup mount
alter database open resetlogs;
EOF
fi
$4/bin/orapwd file=$4/dbs/orapw$2 password=$7 force=y $([ $8 -ge 12 ] && echo format=12)
$4/bin/sqlplus -s / as sysdba <<EOF
alter user ${10} identified by "$7";
EOF
