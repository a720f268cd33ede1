/*
 * Builds TraversalFilter predicates over a generic Path type, leaving all path inspection to the
 * select argument supplied when show is called. Leaf filters test a PathFilter against a path's
 * name, extension or absolute path string, or check whether it is a folder or file; not, and, and
 * or combine other filters.
 */
package ai.grazie.code.files.model.filter

fun <Path> name(filter: PathFilter) = TraversalFilter<Path> { path, select ->
    filter.show(select.name(path))
}

fun <Path> extension(filter: PathFilter) = TraversalFilter<Path> { path, select ->
    filter.show(select.extension(path))
}

fun <Path> absolute(filter: PathFilter) = TraversalFilter<Path> { path, select ->
    filter.show(select.toAbsolutePathString(path))
}

fun <Path> not(filter: TraversalFilter<Path>) = TraversalFilter<Path> { path, select ->
    !filter.show(path, select)
}

/**
 * The right operand is evaluated only when this filter passes.
 */
infix fun <Path> TraversalFilter<Path>.and(other: TraversalFilter<Path>) = TraversalFilter<Path> { path, select ->
    show(path, select) && other.show(path, select)
}

/**
 * Short-circuits, so other is not evaluated once this filter passes.
 */
infix fun <Path> TraversalFilter<Path>.or(other: TraversalFilter<Path>) = TraversalFilter<Path> { path, select ->
    show(path, select) || other.show(path, select)
}

fun <Path> isFolder() = TraversalFilter<Path> { path, select ->
    select.isFolder(path)
}

fun <Path> isFile() = TraversalFilter<Path> { path, select ->
    select.isFile(path)
}

// Folders always pass so that traversal can descend into them; other paths must match the filter.
fun <Path> recursive(filter: TraversalFilter<Path>): TraversalFilter<Path> =
    isFolder<Path>() or filter
