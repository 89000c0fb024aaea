package com.teldetec.sixsense.service.utils;

import debugdrawer.DebugDrawerCallbackBase;

/**
 * No-op implementation of {@link debugdrawer.DebugDrawerCallbackBase.DebugDrawerCallback}.
 */
public final class NoOpDebugDrawerCallback implements DebugDrawerCallbackBase.DebugDrawerCallback {}
