/*
 * Fixed integer ids that binding code passes in place of names; _all, at 0, stands for every
 * property at once.
 */
package org.amnezia.awg;

/**
 * Ids of the bindable properties and layout variables.
 */
public class BR {
  public static final int _all = 0;

  public static final int collection = 5;

  public static final int fragment = 11;

  public static final int item = 17;

  public static final int key = 19;

  public static final int rowConfigurationHandler = 30;

  public static final int state = 33;

  public static final int tunnels = 36;
}
