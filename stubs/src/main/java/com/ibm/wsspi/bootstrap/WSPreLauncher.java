// Stand-in for the application server: its pre-launcher, whose presence enables the plug-in.
package com.ibm.wsspi.bootstrap;

public class WSPreLauncher {
}
