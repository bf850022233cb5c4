/*
 * IllegalStateException subtype with no message, so callers can tell it apart by type when caught.
 */
package com.telvono.app.core.storage

class PartialSubscriptionUpdateException : IllegalStateException()
