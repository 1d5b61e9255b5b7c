// Stand-in for the host's tray icon (the launcher owns it): there is no native icon, so its handle is 0.
package unnamed

class TrayIcon(val trayIconPtr: Long = 0)
