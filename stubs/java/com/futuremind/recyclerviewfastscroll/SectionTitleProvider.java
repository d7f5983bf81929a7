// Stand-in for SectionTitleProvider of the RecyclerView fast-scroll library
// (com.futuremind:recyclerview-fastscroll), which Maven Central does not serve: the interface an
// adapter implements to name the section at a position.
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {
    String getSectionTitle(int position);
}
