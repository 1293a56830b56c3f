/*
 * Adds nothing of its own; all provider behavior is inherited from MultiEventContentProvider.
 */
package de.meldavo.rethinkcorporatefinance.provider;

import com.meldavo.provider.MultiEventContentProvider;

public class ContentProvider extends MultiEventContentProvider {
}
