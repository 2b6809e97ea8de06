/*
 * Exposes one custom permission name as a string constant so code can reference it without
 * retyping it.
 */
package org.talvalio.hunters;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "org.talvalio.hunters.permission.C2D_MESSAGE";
    }
}
