# Starts the iSCSI initiator, adds the target portal and connects the target persistently (with one-way CHAP when a user is given).
# Parameters: -giserver <portal address> -iqn <target IQN> [-storageUser <CHAP user> -storagePassword <CHAP secret>]
param([string]$giserver, [string]$iqn, [string]$storageUser, [string]$storagePassword)
Set-Service -Name MSiSCSI -StartupType Automatic
Start-Service -Name MSiSCSI
$auth = @{}
if ($storageUser) { $auth = @{ AuthenticationType = 'ONEWAYCHAP'; ChapUsername = $storageUser; ChapSecret = $storagePassword } }
New-IscsiTargetPortal -TargetPortalAddress $giserver @auth
Connect-IscsiTarget -NodeAddress $iqn -TargetPortalAddress $giserver -IsPersistent $true @auth
