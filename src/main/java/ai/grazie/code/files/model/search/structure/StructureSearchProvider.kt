package ai.grazie.code.files.model.search.structure

import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.search.FileSearchProvider

/** Finds files and folders by their place in the tree rather than by their text. */
public interface StructureSearchProvider<Query, Path> : FileSearchProvider<Query, Path> {
    /** Finds the paths a traversal filter shows. */
    public interface Filter<Path> : StructureSearchProvider<TraversalFilter<Path>, Path>
}
