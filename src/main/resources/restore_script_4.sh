#!/bin/bash
# Prints the block change tracking status and file of the mounted database.
# Arguments: $1 source SID, $2 destination SID, $3 mount target, $4 ORACLE_HOME, $5 DB unique name.
export ORACLE_SID=$2 ORACLE_HOME=$4
$4/bin/sqlplus -s / as sysdba <<EOF
set heading off pagesize 0 feedback off trimout on linesize 1000
select '===bct_status_key===' || status from v\$block_change_tracking;
select '===bct_filename_key===' || filename from v\$block_change_tracking;
EOF
