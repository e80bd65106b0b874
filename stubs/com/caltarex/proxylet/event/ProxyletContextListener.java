// Stand-in for the host platform's proxylet API: a listener a context file may register.
package com.caltarex.proxylet.event;

public interface ProxyletContextListener
{
}
