#!/bin/bash
# Retries the open of a multitenant database after its open failed with ORA-65088, then opens its PDBs.
# Arguments: $1 source SID, $2 destination SID, $3 mount target, $4 ORACLE_HOME, $5 GI type, $6 Y|N same host, $7 DB unique name, $8 parallelism.
export ORACLE_SID=$2 ORACLE_HOME=$4
$4/bin/sqlplus -s / as sysdba <<EOF
alter database open;
alter pluggable database all open;
EOF
