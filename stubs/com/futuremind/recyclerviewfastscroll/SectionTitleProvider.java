// Small working replacement for the fast scroller library, which no registry serves.
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {
    String getSectionTitle(int position);
}
