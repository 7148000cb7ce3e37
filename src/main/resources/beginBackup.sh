#!/bin/bash
# Puts the database in backup mode.
# Arguments: $1 SID, $2 ORACLE_HOME.
export ORACLE_SID=$1 ORACLE_HOME=$2
echo "alter database begin backup;" | $2/bin/sqlplus -s / as sysdba
