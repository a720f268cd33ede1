package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.server.AuthInfoProvider

/** Configuration of [authInfoPlugin]: the provider whose credentials a 401 answer invalidates. */
class AuthInfoPluginConfig(var authInfoProvider: AuthInfoProvider)
