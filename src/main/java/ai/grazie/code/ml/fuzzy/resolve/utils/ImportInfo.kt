/*
 * Turns the top-level import statements of a parsed Java, Kotlin, Python, JavaScript or TypeScript
 * syntax tree into serializable `ImportInfo` records. `build` picks a branch by language and walks
 * the tree. Each import statement becomes one record per imported item, holding a package or
 * module string, an on-demand flag and one `ImportItem`. Every branch then passes its list to
 * `groupImports`, which merges records that share a package and flag. Other languages give an
 * empty list.
 */
package ai.grazie.code.ml.fuzzy.resolve.utils

import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.getTextAsStr
import fleet.com.intellij.lang.javascript.BasicJavaScriptStubElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens
import kotlinx.serialization.Serializable

/**
 * One group of imports from a single package or module. `importAll` tells a star import apart from
 * named ones for the same package, and `items` holds the imported names with their optional
 * aliases.
 */
@Serializable
data class ImportInfo(
    val packageString: String,
    val importAll: Boolean,
    val items: List<ImportItem>
) {
    companion object {

        /**
         * Only direct children of `ast` are scanned as import containers, so imports must sit at
         * the top level of the tree to be found. A statement whose expected sub-nodes are missing
         * is skipped rather than failing the whole call.
         */
        fun build(
            ast: SyntaxNode,
            language: Language
        ): List<ImportInfo> {

            if (language == Language.java) {
                // The Java branch reads only `IMPORT_STATEMENT` children of the import list; other
                // kinds of statements in the list are not read.
                val importNodes = ast.children()
                    .filter { it.type == JavaElementType.BASIC_IMPORT_LIST }
                    .flatMap { n ->
                        n.children()
                            .filter { it.type == JavaElementType.IMPORT_STATEMENT }
                    }

                val importList = ArrayList<ImportInfo>()
                for (node in importNodes) {
                    // The node type is matched by its string name rather than by a type constant.
                    val codeRefNode = node.findFirstChild { it.type.toString() == "JAVA_CODE_REFERENCE" } ?: continue
                    // The star of an on-demand import follows the reference on the statement, so
                    // the whole reference is the package and there is no named item.
                    if (node.findFirstChild { it.type == JavaTokenType.ASTERISK } != null) {
                        // An on-demand import gets an item with an empty name, so `import
                        // java.util.*;` gives package "java.util", flag true and one item "".
                        importList.add(ImportInfo(codeRefNode.getTextAsStr(), true, listOf(ImportItem("", null))))
                        continue
                    }
                    // For `import java.util.List;` the outer reference is "java.util.List" and its
                    // nested reference is "java.util", which becomes the package. The last
                    // identifier "List" becomes the item. A single-segment import such as `import
                    // Foo;` has no nested reference and is skipped.
                    val packageStrNode = codeRefNode.findFirstChild { it.type.toString() == "JAVA_CODE_REFERENCE" } ?: continue
                    val packageString = packageStrNode.getTextAsStr()
                    val identifierNode = codeRefNode.findFirstChild { it.type == JavaTokenType.IDENTIFIER } ?: continue
                    val identifier = identifierNode.getTextAsStr()
                    importList.add(ImportInfo(packageString, false, listOf(ImportItem(identifier, null))))
                }
                return groupImports(importList)
            } else if (language == Language.kotlin) {
                val importNodes = ast.children()
                    .filter { it.type == KtNodeTypes.IMPORT_LIST }
                    .flatMap { n ->
                        n.children()
                            .filter { it.type == KtNodeTypes.IMPORT_DIRECTIVE }
                    }
                val importList = ArrayList<ImportInfo>()
                for (node in importNodes) {
                    // In Kotlin a qualified import is a dot-qualified expression wrapping another
                    // one. For `import a.b.C as D` the outer text is "a.b.C", the inner gives
                    // package "a.b", the item is "C" and the alias is "D". An import with only one
                    // segment has no dot-qualified expression and is skipped.
                    val codeRefNode = node.findFirstChild { it.type == KtNodeTypes.DOT_QUALIFIED_EXPRESSION } ?: continue
                    val packageStrNode = codeRefNode.findFirstChild { it.type == KtNodeTypes.DOT_QUALIFIED_EXPRESSION } ?: continue
                    val packageString = packageStrNode.getTextAsStr()
                    val identifierNode = codeRefNode.findFirstChild { it.type == KtNodeTypes.REFERENCE_EXPRESSION } ?: continue
                    val identifier = identifierNode.getTextAsStr()
                    // The star is looked for on the directive itself, not inside the reference.
                    val importAll = node.findFirstChild { it.type == KtTokens.MUL } != null
                    // The alias is null unless an alias node with an identifier is present.
                    val alias = node.findFirstChild { it.type == KtNodeTypes.IMPORT_ALIAS }?.findFirstChild { it.type == KtTokens.IDENTIFIER }?.getTextAsStr()
                    importList.add(ImportInfo(packageString, importAll, listOf(ImportItem(identifier, alias))))
                }
                return groupImports(importList)

            } else if (language == Language.python) {
                val importList = ArrayList<ImportInfo>()

                val importStmts = ast.children()
                    .filter {
                        it.type == PyElementTypes.IMPORT_STATEMENT || it.type == PyElementTypes.FROM_IMPORT_STATEMENT
                    }

                for (importStmt in importStmts) {
                    val importElements = importStmt.children()
                        .filter {
                            it.type == PyElementTypes.IMPORT_ELEMENT || it.type == PyElementTypes.STAR_IMPORT_ELEMENT
                        }
                    // For `import os` the reference has no nested reference, so the package falls
                    // back to its own identifier and both package and item become "os". For
                    // `import os.path` the nested reference supplies package "os" and the outer
                    // identifier gives item "path".
                    if (importStmt.type == PyElementTypes.IMPORT_STATEMENT) { //ex. import os
                        for (i in importElements) {
                            val refExpr = i.findFirstChild { it.type == PyElementTypes.REFERENCE_EXPRESSION } ?: continue
                            val packageStrNode = refExpr.findFirstChild { it.type == PyElementTypes.REFERENCE_EXPRESSION }
                            val packageIdentifier = packageStrNode?.findFirstChild { it.type == PyTokenTypes.IDENTIFIER }
                                ?: refExpr.findFirstChild { it.type == PyTokenTypes.IDENTIFIER }
                                ?: continue
                            val packageString = packageIdentifier.getTextAsStr()
                            val itemString = refExpr.findFirstChild { it.type == PyTokenTypes.IDENTIFIER }?.getTextAsStr() ?: ""
                            val aliasNode = i.findFirstChild { it.type == PyTokenTypes.AS_KEYWORD }
                            val targetExpr = i.findFirstChild { it.type == PyElementTypes.TARGET_EXPRESSION }
                            // An alias is kept only when both the `as` keyword and the target
                            // expression are found. With only one of them the alias stays null.
                            val alias = if (aliasNode != null && targetExpr != null) {
                                targetExpr.getTextAsStr()
                            } else {
                                null
                            }
                            importList.add(ImportInfo(packageString, false, listOf(ImportItem(itemString, alias))))

                        }
                    } else { //ex. from os import *
                        // The first reference expression found on the statement is the source
                        // module. For `from os.path import join as j` that gives package
                        // "os.path", item "join" and alias "j". A statement with no such
                        // reference, as in `from . import x`, is skipped.
                        val packageStringNode = importStmt.findFirstChild { it.type == PyElementTypes.REFERENCE_EXPRESSION } ?: continue
                        val packageString = packageStringNode.getTextAsStr()

                        for (importElement in importElements) {
                            val importRef = importElement.findFirstChild { it.type == PyElementTypes.REFERENCE_EXPRESSION }
                            val importName = importRef?.getTextAsStr() ?: ""
                            // A star element has no reference, so `from os import *` gives item
                            // name "" with the flag set.
                            val importAll = importElement.type == PyElementTypes.STAR_IMPORT_ELEMENT
                            val asElement = importElement.findFirstChild { it.type == PyElementTypes.TARGET_EXPRESSION }
                            val alias = asElement?.getTextAsStr()
                            importList.add(ImportInfo(packageString, importAll, listOf(ImportItem(importName, alias))))
                        }
                    }
                }
                return groupImports(importList)
            } else if (language in listOf(
                    Language.javaScript,
                    Language.typeScript
                )
            ) {
                val importDeclarations = ast.children()
                    .filter { it.type == BasicJavaScriptStubElementTypes.IMPORT_DECLARATION }

                val importInfos = ArrayList<ImportInfo>()
                importDeclarations.forEach { importDeclaration ->
                    val fromClauseId = importDeclaration.findFirstChild { it.type == BasicJavaScriptStubElementTypes.FROM_CLAUSE }
                        ?.findFirstChild { it.type == JSTokenTypes.STRING_LITERAL }

                    // A declaration with no `from` clause is treated as a side-effect import, and
                    // the module comes from a string literal read off the declaration itself.
                    if (fromClauseId == null) {
                        // 副作用导入
                        val moduleName = importDeclaration.findFirstChild {
                            it.type == JSTokenTypes.STRING_LITERAL
                        }?.getTextAsStr() ?: return@forEach
                        // The package string is the literal's text exactly as the node returns it.
                        importInfos.add(
                            ImportInfo(
                                packageString = moduleName,
                                importAll = false,
                                items = listOf(ImportItem("", null)) // 无导入项
                            )
                        )
                    } else {
                        // Only default bindings and named-import lists add records. Any other
                        // child kind falls through the `when` and adds nothing for that child.
                        importDeclaration.children().forEach { importItem ->
                            when (importItem.type) {
                                // `import React from "react"` gives item "React" with no alias. A
                                // binding without an identifier gives an empty name.
                                BasicJavaScriptStubElementTypes.IMPORTED_BINDING -> {
                                    // 默认导入
                                    val name = importItem.findFirstChild { it.type == JSTokenTypes.IDENTIFIER }
                                        ?.getTextAsStr() ?: ""
                                    importInfos.add(
                                        ImportInfo(
                                            packageString = fromClauseId.getTextAsStr(),
                                            importAll = false,
                                            items = listOf(ImportItem(name, null))
                                        )
                                    )
                                }
                                BasicJavaScriptStubElementTypes.NAMED_IMPORTS -> {
                                    // 命名导入
                                    val namedImports = importItem.children()
                                        .filter { it.type == BasicJavaScriptStubElementTypes.IMPORT_SPECIFIER }
                                    // Each specifier becomes its own record here and is merged
                                    // later by `groupImports`. For `{ a as b }` the name is "a"
                                    // and the alias is "b".
                                    namedImports.forEach { namedImport ->
                                        val name = namedImport.findFirstChild { it.type == JSTokenTypes.IDENTIFIER }
                                            ?.getTextAsStr() ?: ""
                                        // 检查别名
                                        val alias = namedImport.findFirstChild { it.type == BasicJavaScriptStubElementTypes.IMPORT_SPECIFIER_ALIAS }
                                            ?.findFirstChild { it.type == JSTokenTypes.IDENTIFIER }
                                            ?.getTextAsStr()
                                        importInfos.add(
                                            ImportInfo(
                                                packageString = fromClauseId.getTextAsStr(),
                                                importAll = false,
                                                items = listOf(ImportItem(name, alias))
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // All JavaScript and TypeScript records use `importAll` false, so only the package
                // string decides grouping here.
                return groupImports(importInfos)
            }
            return listOf()
        }

        /**
         * Records are grouped by the pair of package and flag, so a star import and named imports
         * of the same package stay as separate records. For `List`, `Map` and `*` from "java.util"
         * the result is ("java.util", false, [List, Map]) and ("java.util", true, [""]). `groupBy`
         * keeps the order in which keys first appear. `distinctBy` drops repeated name and alias
         * pairs and keeps the first one, while the same name under different aliases stays.
         */
        private fun groupImports(imports: List<ImportInfo>): List<ImportInfo> {
            return imports
                .groupBy { it.packageString to it.importAll }
                .map { (key, group) ->
                    ImportInfo(
                        packageString = key.first,
                        importAll = key.second,
                        items = group
                            .flatMap { it.items }
                            .distinctBy { it.name to it.alias }
                    )
                }
        }
    }
}
