#!/bin/bash
# After nid: sets db_name in the spfile, writes the password file and opens the database with resetlogs.
# Arguments: $1 source SID, $2 destination SID, $3 mount target, $4 ORACLE_HOME, $5 new SYS password, $6 major version, $7 DB unique name.
export ORACLE_SID=$2 ORACLE_HOME=$4
$4/bin/sqlplus -s / as sysdba <<EOF
startup nomount
alter system set db_name='$2' scope=spfile;
shutdown immediate
EOF
$4/bin/orapwd file=$4/dbs/orapw$2 password=$5 force=y $([ $6 -ge 12 ] && echo format=12)
$4/bin/sqlplus -s / as sysdba <<EOF
startup mount
alter database open resetlogs;
EOF
