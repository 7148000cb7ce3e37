# Takes the disk with the drive letter offline (when a letter is given) and disconnects the iSCSI target, no longer persistently.
# Parameters: -drvletter <drive letter or ''> -iqn <target IQN>
param([string]$drvletter, [string]$iqn)
if ($drvletter) {
    Get-Partition -DriveLetter $drvletter | Get-Disk | Set-Disk -IsOffline $true
}
Get-IscsiSession | Where-Object { $_.TargetNodeAddress -eq $iqn -and $_.IsPersistent } | Unregister-IscsiSession
Disconnect-IscsiTarget -NodeAddress $iqn -Confirm:$false
