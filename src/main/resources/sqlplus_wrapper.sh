#!/bin/bash
# Runs a SQL file in SQL*Plus as sysdba, printing rows plainly, then exits.
# Arguments: $1 source SID, $2 destination SID, $3 mount target, $4 ORACLE_HOME, $5 DB unique name, last: the SQL file.
export ORACLE_SID=$2 ORACLE_HOME=$4 ORACLE_UNQNAME=$5
$4/bin/sqlplus -s / as sysdba <<EOF
set heading off pagesize 0 feedback off trimout on
@${!#}
EOF
