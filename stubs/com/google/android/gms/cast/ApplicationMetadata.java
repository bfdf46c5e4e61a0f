// Stand-in for the Cast API's ApplicationMetadata: the namespaces that a receiver app declares.
package com.google.android.gms.cast;

import java.util.List;

public final class ApplicationMetadata {

    private final List<String> mNamespaces;

    ApplicationMetadata(List<String> namespaces) {
        mNamespaces = namespaces;
    }

    public List<String> getSupportedNamespaces() {
        return mNamespaces;
    }

}
