/*
 * Receives DeltaXML pipeline progress callbacks and writes each one as an info log line, built
 * from a localized prefix in a resource bundle plus, where given, the stage name, count or timing.
 * The constructor loads the bundle once from a locale string, and every callback then looks up one
 * of the fifteen key constants in it. Durations arrive in nanoseconds and are shown as seconds
 * through the shared conversion helper at the end.
 */
package com.emc.d2.api.config;

import com.deltaxml.cores9api.DocumentProgressListener;
import com.deltaxml.cores9api.PipelineLocationEntry;
import com.emc.common.java.bundles.MultiResourceBundle;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Progress listener that logs a localized message for each event during comparison, filtering
 * and postprocessing.
 */
public class ComparisonProgressListener implements DocumentProgressListener {

  private final Logger LOG = LoggerFactory.getLogger(ComparisonProgressListener.class.getName());

  /**
   * Bundle keys: each callback starts its log line with the localized text stored under one of
   * them, so renaming a constant means renaming the bundle entry too.
   */
  private final String FINISH_COMPARISON = "FINISH_COMPARISON";
  private final String PROGRESS = "PROGRESS";
  private final String BEGIN_COMPARISON = "BEGIN_COMPARISON";
  private final String FINISH_FILTER = "FINISH_FILTER";
  private final String SKIPPING = "SKIPPING";
  private final String START_FILTER = "START_FILTER";
  private final String FINISH_LOAD = "FINISH_LOAD";
  private final String START_LOAD = "START_LOAD";
  private final String NUMBER = "NUMBER";
  private final String FINISH_SAVE = "FINISH_SAVE";
  private final String START_SAVE = "START_SAVE";
  private final String ENTER_SUB = "ENTER_SUB";
  private final String EXIT_SUB = "EXIT_SUB";
  private final String FINISH_FLAT = "FINISH_FLAT";
  private final String START_FLAT = "START_FLAT";


  /**
   * Set once in the constructor and read by every callback.
   */
  private MultiResourceBundle bundle;

  /**
   * The constructor loads the localization file for custom messages
   *
   * @param localeStr This is the string value of a JVM Locale (such as "en")
   */
  public ComparisonProgressListener(String localeStr) {

    Locale locale;
    // The Locale constructor throws NullPointerException for a null string, so a null argument
    // falls back to English; any other string, even an unknown language, is accepted as given.
    try {
      locale = new Locale(localeStr);
    } catch (NullPointerException npe) {
      locale = Locale.ENGLISH;
    }

    // Loaded through this class's own class loader, so the bundle files must be on the same
    // classpath as the listener.
    bundle = MultiResourceBundle.getBundle("strings.comparison.ComparisonMessages", locale,
        this.getClass().getClassLoader());
  }

  @Override
  public void reportCompareFinish(long timestamp, long duration) {
    // Only this message includes the raw timestamp, followed by the converted duration; for
    // example, a duration of 2500000000 ns ends the line with " - 2.5s".
    LOG.info(bundle.getString(FINISH_COMPARISON) + timestamp + " - " + nanoToSeconds(duration));
  }

  @Override
  public void reportCompareHeartbeat() {
    LOG.info(bundle.getString(PROGRESS));
  }

  @Override
  public void reportCompareStart() {
    LOG.info(bundle.getString(BEGIN_COMPARISON));
  }

  @Override
  public void reportFilterFinish(PipelineLocationEntry stage, long timestamp, long duration) {
    LOG.info(bundle.getString(FINISH_FILTER) + stage.getName() + " - " + nanoToSeconds(duration));
  }

  @Override
  public void reportFilterOrSubchainSkipped(PipelineLocationEntry stage, int details) {
    // The details int from the pipeline is logged unconverted.
    LOG.info(bundle.getString(SKIPPING) + stage.getName() + " - " + details);
  }

  @Override
  public void reportFilterStart(PipelineLocationEntry stage) {
    LOG.info(bundle.getString(START_FILTER) + stage.getName());
  }

  @Override
  public void reportLoadFinish(PipelineLocationEntry stage, long timestamp, long duration) {
    LOG.info(bundle.getString(FINISH_LOAD) + stage.getName() + " - " + nanoToSeconds(duration));
  }

  @Override
  public void reportLoadStart(PipelineLocationEntry stage) {
    LOG.info(bundle.getString(START_LOAD) + stage.getName());
  }

  @Override
  public void reportNumberOfStages(int stages) {
    LOG.info(bundle.getString(NUMBER) + stages);
  }

  @Override
  public void reportSaveFinish(long timestamp, long duration) {
    // No stage name here; only the duration follows the prefix.
    LOG.info(bundle.getString(FINISH_SAVE) + nanoToSeconds(duration));
  }

  @Override
  public void reportSaveStart() {
    LOG.info(bundle.getString(START_SAVE));
  }

  @Override
  public void reportSubchainEnter(PipelineLocationEntry enteringBlock) {
    LOG.info(bundle.getString(ENTER_SUB) + enteringBlock.getName());
  }

  @Override
  public void reportSubchainExit(PipelineLocationEntry enteringBlock, long timestamp,
      long duration) {
    LOG.info(bundle.getString(EXIT_SUB) + enteringBlock.getName() + " - " +
        nanoToSeconds(duration));
  }

  @Override
  public void reportFlatteningPreProcessingFinish(PipelineLocationEntry stage, long timestamp,
      long duration) {
    LOG.info(
        bundle.getString(FINISH_FLAT) + stage.getName() + " - " + nanoToSeconds(duration));
  }

  @Override
  public void reportFlatteningPreProcessingStart(PipelineLocationEntry stage) {
    LOG.info(bundle.getString(START_FLAT) + stage.getName());
  }

  private String nanoToSeconds(long nano) {
    // Divides by 1e9 as a double, so 1500000000 becomes "1.5s" and 250000 becomes "2.5E-4s",
    // following Java's default double formatting.
    double sec = nano / 1000000000.;
    return sec + "s";
  }

}
