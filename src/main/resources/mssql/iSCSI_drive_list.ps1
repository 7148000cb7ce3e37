# Prints "<drive letter> === <target IQN>" for each disk of each iSCSI session (the letter is empty when the disk has none).
# No parameters.
foreach ($session in Get-IscsiSession) {
    foreach ($disk in Get-Disk -iSCSISession $session) {
        $letter = Get-Partition -DiskNumber $disk.Number | Where-Object { $_.DriveLetter -match '[A-Z]' } | Select-Object -First 1 -ExpandProperty DriveLetter
        Write-Output "$letter === $($session.TargetNodeAddress)"
    }
}
