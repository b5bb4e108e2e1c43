package com.elvador.befaring

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds scope, action and the eight visibility flags so they can be handed over as one no-argument
 * callback.
 */
class SkjulOgStart(
  private val scope: CoroutineScope,
  private val action: () -> Unit,
  private val visLogg: MutableState<Boolean>,
  private val visSertifikat: MutableState<Boolean>,
  private val visCloudSkjema: MutableState<Boolean>,
  private val visVedlikehold: MutableState<Boolean>,
  private val forrigeSyn: MutableState<Boolean>,
  private val visFrakjop: MutableState<Boolean>,
  private val visNettsida: MutableState<Boolean>,
  private val visAbonnement: MutableState<Boolean>,
) : () -> Any? {
  /**
   * Forwards every captured value unchanged and in constructor order to skjulOgStart, and
   * returns whatever it returns.
   */
  override fun invoke(): Any = skjulOgStart(scope, action, visLogg, visSertifikat,
      visCloudSkjema, visVedlikehold, forrigeSyn, visFrakjop, visNettsida, visAbonnement)
}

/** Skjuler de åtte flaggene og starter handlingen i scopet. */
fun skjulOgStart(scope: CoroutineScope, action: () -> Unit, vararg flagg: MutableState<Boolean>): Job {
  flagg.forEach { it.value = false }
  return scope.launch { action() }
}
