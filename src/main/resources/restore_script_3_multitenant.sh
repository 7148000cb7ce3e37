#!/bin/bash
# Multitenant (CDB) source: restores the control file from the newest control file copy (*.ctl) in <mount>/DB and mounts the container database.
# Arguments: $1 staging SID, $2 destination SID, $3 mount target, $4 ORACLE_HOME, $5 GI_RMAN|GI_RMAN_STANDBY, $6 Y|N same host, $7 DB unique name.
export ORACLE_SID=$2 ORACLE_HOME=$4
$4/bin/rman target / <<EOF
restore controlfile from '$(ls -t $3/DB/*.ctl | head -1)';
alter database mount;
EOF
