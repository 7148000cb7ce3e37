#!/bin/bash
# Sets a database user's password.
# Arguments: $1 destination SID, $2 new password, $3 ORACLE_HOME, $4 DB unique name, $5 database user.
export ORACLE_SID=$1 ORACLE_HOME=$3
$3/bin/sqlplus -s / as sysdba <<EOF
alter user $5 identified by "$2";
EOF
