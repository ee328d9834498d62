// Stand-in for the application server: the server's own hash table.
package com.ibm.ejs.util;

import java.util.Hashtable;

public class FastHashtable extends Hashtable {
}
