/*
 * Describes the user-removal call as a constant object: POST to "/user/remove", with Unit as its
 * response type.
 */
package ai.grazie.user.storage.model

import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.UnitTypedApi
import kotlin.reflect.typeOf

object UserAPI {
    object Remove : UnitTypedApi<Unit> {
        override val path = "/user/remove"
        /**
         * The response type is given as both the reflected Unit type and its class.
         */
        override val responseType = TypeInfo<Unit>(typeOf<Unit>(), Unit::class)
        override val httpMethod = HttpMethod.Post
    }
}
