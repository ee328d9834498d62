// Stand-in for the application server: the container's hold on one bean instance.
package com.ibm.ejs.container;

public abstract class BeanO {
}
