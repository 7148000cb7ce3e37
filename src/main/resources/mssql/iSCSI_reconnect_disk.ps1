# Brings the iSCSI disk online and writable and gives its data partition the drive letter.
# Parameters: -drvletter <drive letter> -drvnumber <disk number>
param([string]$drvletter, [string]$drvnumber)
Set-Disk -Number $drvnumber -IsOffline $false
Set-Disk -Number $drvnumber -IsReadOnly $false
Get-Partition -DiskNumber $drvnumber | Where-Object { $_.Type -ne 'Reserved' } | Set-Partition -NewDriveLetter $drvletter
