// Stand-in for Anko's logging interface, which PlayerActivity implements: the bare interface.
package org.jetbrains.anko

interface AnkoLogger
