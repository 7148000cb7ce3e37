#!/bin/bash
# Copies the backed-up database's pfile on the mount to the destination SID's name and makes the directories the pfile will point to.
# Arguments: $1 source SID (its init<SID>.ora is in <mount>/DB), $2 destination SID, $3 mount target, $4 ORACLE_HOME, $5 DB unique name, $6 staging SID.
mkdir -p $3/admin/$2/adump $3/FRA
cp $3/DB/init$1.ora $3/DB/init$2.ora
