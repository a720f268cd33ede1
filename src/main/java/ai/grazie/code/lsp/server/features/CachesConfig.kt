/*
 * Holds a required global cache folder and an optional workspace cache folder.
 */
package ai.grazie.code.lsp.server.features

interface CachesConfig {
  val globalCachesFolder: String
  val workspaceCachesFolder: String?
}
