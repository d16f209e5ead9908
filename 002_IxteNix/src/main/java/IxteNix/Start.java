package IxteNix;

import dorkbox.systemTray.SystemTray;

public class Start
{
    public static void main(String[] args)
    {
        SystemTray.get(); // the tray's GTK starts before the first window (Main's splash), else X errors end the JVM on Linux
        new Main(args);
    }
}
