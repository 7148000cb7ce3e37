#!/bin/bash
# Prints ===service_name===<name> for each service of the database.
# Arguments: $1 ORACLE_HOME, $2 destination SID, $3 DB unique name.
export ORACLE_SID=$2 ORACLE_HOME=$1
$1/bin/sqlplus -s / as sysdba <<EOF
set heading off pagesize 0 feedback off trimout on
select '===service_name===' || name from v\$services order by name;
EOF
