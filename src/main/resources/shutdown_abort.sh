#!/bin/bash
# Aborts the instance.
# Arguments: $1 ORACLE_HOME, $2 destination SID.
export ORACLE_SID=$2 ORACLE_HOME=$1
echo "shutdown abort" | $1/bin/sqlplus -s / as sysdba
