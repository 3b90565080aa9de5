/*
 * Compares or merges XML configuration files with the DeltaXML merge engine and writes the result
 * to one file. A null ancestor selects a two-way path, which gives the first config to the engine
 * as both ancestor and first edit; otherwise a three-way path merges against a separate ancestor.
 * Both paths first run each input through a legacy stylesheet and, in merge mode, two edge-case
 * stylesheets, each stage writing a new temp file. They then attach an input filter chain and an
 * output filter chain to the engine before merging. The output chain decides whether the result is
 * rendered as a merge or diff page or as indented raw XML. Temp files from each stage are kept in
 * locals so the finally blocks can delete them.
 */
package com.emc.d2.api.config;

import com.deltaxml.cores9api.FilterChain;
import com.deltaxml.cores9api.FilterStep;
import com.deltaxml.cores9api.FilterStepHelper;
import com.deltaxml.merge.ConcurrentMerge;
import com.deltaxml.merge.LicenseException;
import com.deltaxml.merge.ThreeWayMerge;
import com.deltaxml.pipe.filters.NormalizeSpace;
import com.emc.common.java.utils.FileTypeEnum;
import com.emc.common.java.utils.FileUtil;
import com.emc.common.java.utils.StopWatch;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class XmlConfigMergeGenerator {

	/**
	 * Shared by every static method here; input sizes and per-stage timings are logged at info
	 * level.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(XmlConfigMergeGenerator.class.getName());

	/**
	 * Entry point: dispatches on whether an ancestor file is given. Temp files made along the way
	 * are deleted before returning; the returned file is the output path or a new temp file. A
	 * refused licence is only logged and nothing is written to that file; any other failure is
	 * thrown.
	 */
	public static File generateMergeFile(File ancestorFile, File config1, File config2, String outputPath,
			String localeStr, boolean isMergeMode, String ancestorName, String config1Name,
			String config2Name, boolean isRawXmlMode, boolean noOutChain, boolean doDebug) {

		if (ancestorFile == null) {
			return generateTwoWayMergeFile(config1, config2, outputPath, localeStr, isMergeMode, config1Name,
					config2Name, isRawXmlMode, noOutChain, doDebug);
		} else {
			return generateThreeWayMergeFile(ancestorFile, config1, config2, outputPath, localeStr, isMergeMode,
					ancestorName, config1Name, config2Name, isRawXmlMode, noOutChain, doDebug);
		}

	}

	/**
	 * config1 stands in as the ancestor as well as the first version, so any difference the engine
	 * finds lies between config1 and config2.
	 */
	private static File generateTwoWayMergeFile(File config1,
			File config2, String outputPath, String localeStr, boolean isMergeMode,
			String config1Name, String config2Name, boolean isRawXmlMode, boolean noOutChain, boolean doDebug) {

		// Assigned before the engine is set up, so a licence failure still returns this file with
		// nothing written to it.
		File result = null;
		File config1Repl = null;
		File config2Repl = null;
		// Holds the space-filter output apart, because config1Repl is overwritten by the landing
		// filter and would otherwise lose the only reference to it.
		File spaceTemp1 = null;
		File spaceTemp2 = null;
		
		// Paths of the legacy-filtered temp files, deleted at the end
		String legacyTemp1 = "";
		// Stored as a path because config2Repl is reassigned in merge mode and would no longer
		// point at the legacy output.
		String legacyTemp2 = "";

		try {

			// getCanonicalPath can throw IOException, which the generic catch below wraps and
			// rethrows.
			LOG.info("Config 1 : " + config1.canRead() + " : " + config1.getCanonicalPath() + " - " + config1.length());
			LOG.info("Config 2 : " + config2.canRead() + " : " + config2.getCanonicalPath() + " - " + config2.length());
			LOG.info("Output path set as : {}", outputPath);

			// Set output path
			if (outputPath == null) {
				// With no output path the result goes to a new temp file with the HTML extension;
				// that file is not deleted here and belongs to the caller.
				result = FileUtil.createTempFile(FileTypeEnum.HTML.getExtension());
			} else {
				result = new File(outputPath);
			}

			// The three-way engine is used even for two inputs; the merge call below supplies
			// config1 twice.
			ThreeWayMerge m = new ThreeWayMerge();
			// The licence must be activated before merging; a LicenseException from anywhere in
			// this try block is only logged.
			ActivateDeltaXMLMerge.activate(m);
			// Word-by-word comparison is turned off, so text content is compared as whole values
			// rather than split into words.
			m.setWordByWord(false);
			m.setResultPreset(ThreeWayMerge.ThreeWayResultPreset.THEIR_CHANGES);

			if (doDebug) {
				m.setDebug(true);
			}

			// Both chains are built from this engine's own helper, so their steps are tied to this
			// merge instance.
			FilterStepHelper fsh = m.getFilterStepHelper();
			FilterChain inFc = createFilterInChain(fsh);
			// Two-way passes an empty ancestor name; it reaches the render stylesheet as its
			// ancestorName parameter.
			FilterChain outFc = createFilterOutChain(fsh, isMergeMode, "", config1Name, config2Name, localeStr,
					isRawXmlMode, noOutChain);
			// The input chain runs on each input before the engine's table stage; the output chain
			// runs on the final result before it is written.
			m.setExtensionPoint(ThreeWayMerge.ExtensionPoint.INPUT_PRE_TABLE, inFc);
			m.setExtensionPoint(ThreeWayMerge.ExtensionPoint.OUTPUT_FINAL, outFc);

			// Handle legacy tag change
			config1Repl = handleLegacyConfig(config1);
			// handleLegacyConfig returns null when its transform fails, so the getAbsolutePath
			// calls below then throw and the outer catch passes the failure on.
			config2Repl = handleLegacyConfig(config2);

			// Generate Abs path for legacy config
			legacyTemp1 = config1Repl.getAbsolutePath();
			// If config1's legacy step succeeded but config2's did not, legacyTemp1 is already set
			// here, so that file is still deleted in finally.
			legacyTemp2 = config2Repl.getAbsolutePath();

			// The edge-case stylesheets run only in merge mode; diff mode merges the legacy
			// outputs directly.
			if (isMergeMode) {

				// Handles white space cases
				LOG.info("Appyling Space XML Filters");
				// Each call reads the previous stage's file and writes a new temp file; the id
				// tells the stylesheet which input it is handling.
				config1Repl = handleXmlConfig(config1Repl, "edit1", "xsl/edge-cases/x3-space-edge-case.xsl");
				config2Repl = handleXmlConfig(config2Repl, "edit2", "xsl/edge-cases/x3-space-edge-case.xsl");
				// Saved here because the next stage reassigns config1Repl and config2Repl.
				spaceTemp1 = config1Repl;
				spaceTemp2 = config2Repl;

				// Handles landing case
				LOG.info("Appyling Landing XML Filters");
				// Runs on the space-filtered files, so the order of the two edge-case stages is
				// fixed by this chaining.
				config1Repl = handleXmlConfig(config1Repl, "edit1", "xsl/edge-cases/u4-landing-edge-case.xsl");
				config2Repl = handleXmlConfig(config2Repl, "edit2", "xsl/edge-cases/u4-landing-edge-case.xsl");

			}

			// Times only the merge call, not the filter stages above.
			StopWatch stopWatch = new StopWatch(true);
			LOG.info("Beginning configuration merge...");

			// config1Repl fills both the ancestor and first-edit positions; the result file is
			// written by the engine.
			m.merge(config1Repl, config1Repl, config2Repl, result);

			LOG.info("Finished!");
			LOG.info("Execution Time : {}", stopWatch.getSeconds());
			// Logs the outputPath argument, which is null when a temp file was used.
			LOG.info("Result file located at : {}", outputPath);

		} catch (LicenseException e) {
			// A refused licence is only logged, and the caller gets the result file with nothing
			// written to it.
			LOG.error("{}", e);

		} catch (Exception e) {
			// Any other failure is thrown, so an empty or partly written file is not returned as
			// the merge result.
			throw new RuntimeException(e);

		} finally {

			// In diff mode the space temps are null and config1Repl and config2Repl are the legacy
			// files themselves, which the exists checks below then find already removed.
			FileUtil.deleteQuietly(spaceTemp1);
			FileUtil.deleteQuietly(spaceTemp2);
			FileUtil.deleteQuietly(config1Repl);
			FileUtil.deleteQuietly(config2Repl);

			// Legacy files are deleted through their saved paths because in merge mode config1Repl
			// and config2Repl no longer refer to them.
			File tempDel1 = new File(legacyTemp1);
			if (tempDel1.exists()) {

				FileUtil.deleteQuietly(tempDel1);
			}

			File tempDel2 = new File(legacyTemp2);
			if (tempDel2.exists()) {

				FileUtil.deleteQuietly(tempDel2);
			}
		}

		// Also reached after a licence error, returning a file the merge never wrote.
		return result;
	}

	// Three way merge
	private static File generateThreeWayMergeFile(File ancestorFile,
			File config1, File config2, String outputPath, String localeStr, boolean isMergeMode,
			String ancestorName, String config1Name, String config2Name, boolean isRawXmlMode, boolean noOutChain, boolean doDebug) {

		File result = null;
		File ancestorRepl = null;
		File config1Repl = null;
		File config2Repl = null;
		File spaceTemp1 = null;
		File spaceTemp2 = null;
		// Same tracking scheme as the two-way path, with a third slot for the ancestor's
		// intermediate files.
		File spaceTemp3 = null;
		// Unlike the two-way path, this engine writes to a stream, so the stream is opened below
		// and closed in finally.
		BufferedOutputStream resultStream = null;

		// Paths of the legacy-filtered temp files, deleted at the end
		String legacyTemp1 = "";
		String legacyTemp2 = "";
		// Ancestor's legacy path, taken last; if a config's legacy step fails first it stays
		// unset, but ancestorRepl still points to that file and is deleted directly.
		String legacyTemp3 = "";

		try {

			LOG.info(
					"Ancestor : " + ancestorFile.canRead() + " : " + ancestorFile.getCanonicalPath() + " - " + ancestorFile.length());
			LOG.info("Config 1 : " + config1.canRead() + " : " + config1.getCanonicalPath() + " - " + config1.length());
			LOG.info("Config 2 : " + config2.canRead() + " : " + config2.getCanonicalPath() + " - " + config2.length());
			LOG.info("Output path set as : " + outputPath);

			// Set output path
			if (outputPath == null) {
				result = FileUtil.createTempFile(FileTypeEnum.HTML.getExtension());
			} else {
				result = new File(outputPath);
			}

			// Apply filters to 3-way merge
			ConcurrentMerge m = new ConcurrentMerge();
			// ConcurrentMerge receives the ancestor and each named version through separate calls
			// instead of one merge call with all files.
			ActivateDeltaXMLMerge.activate(m);
			m.setWordByWord(false);

			if (doDebug) {
				m.setDebug(true);
			}

			FilterStepHelper fsh = m.getFilterStepHelper();
			FilterChain inFc = createFilterInChain(fsh);
			// Here the real ancestor name reaches the render stylesheet.
			FilterChain outFc = createFilterOutChain(fsh, isMergeMode, ancestorName, config1Name, config2Name,
					localeStr, isRawXmlMode, noOutChain);
			m.setExtensionPoint(ConcurrentMerge.ExtensionPoint.INPUT_PRE_TABLE, inFc);
			m.setExtensionPoint(ConcurrentMerge.ExtensionPoint.OUTPUT_FINAL, outFc);

			// Handle legacy tag change
			ancestorRepl = handleLegacyConfig(ancestorFile);
			config1Repl = handleLegacyConfig(config1);
			config2Repl = handleLegacyConfig(config2);

			// Generate Abs path for legacy config
			legacyTemp1 = config1Repl.getAbsolutePath();
			legacyTemp2 = config2Repl.getAbsolutePath();
			legacyTemp3 = ancestorRepl.getAbsolutePath();

			if (isMergeMode) {

				// Handles white space cases
				LOG.info("Appyling Space XML Filters");
				// The ancestor gets id "a", the same name given to setAncestor below, and the
				// configs get "edit1" and "edit2", matching their addVersion names.
				ancestorRepl = handleXmlConfig(ancestorRepl, "a", "xsl/edge-cases/x3-space-edge-case.xsl");
				config1Repl = handleXmlConfig(config1Repl, "edit1", "xsl/edge-cases/x3-space-edge-case.xsl");
				config2Repl = handleXmlConfig(config2Repl, "edit2", "xsl/edge-cases/x3-space-edge-case.xsl");
				spaceTemp1 = config1Repl;
				spaceTemp2 = config2Repl;
				// Saved before the landing stage reassigns the three Repl references.
				spaceTemp3 = ancestorRepl;

				// Handles landing case
				LOG.info("Appyling Landing XML Filters");
				ancestorRepl = handleXmlConfig(ancestorRepl, "a", "xsl/edge-cases/u4-landing-edge-case.xsl");
				config1Repl = handleXmlConfig(config1Repl, "edit1", "xsl/edge-cases/u4-landing-edge-case.xsl");
				config2Repl = handleXmlConfig(config2Repl, "edit2", "xsl/edge-cases/u4-landing-edge-case.xsl");

			}

			// Open the result file as output stream
			resultStream = new BufferedOutputStream(new FileOutputStream(result));

			// Perform merged diff
			StopWatch stopWatch = new StopWatch(true);
			LOG.info("Preprocessing Ancestor version... ");

			// The ancestor must be set before versions are added; each of these calls is timed and
			// logged as preprocessing.
			m.setAncestor(ancestorRepl, "a");

			LOG.info("Execution Time : {}", stopWatch.getSeconds());
			stopWatch = new StopWatch(true);
			LOG.info("Preprocessing Edit1 version...");

			m.addVersion(config1Repl, "edit1");

			LOG.info("Execution Time : {}", stopWatch.getSeconds());
			stopWatch = new StopWatch(true);
			LOG.info("Preprocessing Edit2 version...");

			m.addVersion(config2Repl, "edit2");

			LOG.info("Execution Time : {}", stopWatch.getSeconds());
			stopWatch = new StopWatch(true);
			LOG.info("Post Processing merge...");

			// Writes the merged result, after the output chain, to the buffered stream.
			m.extractAll(resultStream);

			LOG.info("Execution Time : {}", stopWatch.getSeconds());
			LOG.info("Finished!");
			LOG.info("Result file located at {}", outputPath);

		} catch (LicenseException e) {
			// As in the two-way path, a refused licence is only logged and the result file is
			// still returned.
			LOG.error("{}", e);

		} catch (Exception e) {
			// Rethrown only after the finally block has closed the stream and removed the temp
			// files.
			throw new RuntimeException(e);

		} finally {

			if (resultStream != null) {
				try {

					// Flush then close; an IOException here is only logged, so it cannot replace
					// an exception already leaving the try block.
					resultStream.flush();
					resultStream.close();
				} catch (IOException e) {

					LOG.error("Error flushing/closing result stream");
					LOG.error(e.getMessage());
				}
			}

			// In diff mode ancestorRepl is the legacy file itself, and the legacyTemp3 check below
			// then finds it already removed.
			FileUtil.deleteQuietly(ancestorRepl);
			FileUtil.deleteQuietly(spaceTemp1);
			FileUtil.deleteQuietly(spaceTemp2);
			FileUtil.deleteQuietly(spaceTemp3);
			FileUtil.deleteQuietly(config1Repl);
			FileUtil.deleteQuietly(config2Repl);

			File tempDel1 = new File(legacyTemp1);
			if (tempDel1.exists()) {

				FileUtil.deleteQuietly(tempDel1);
			}

			File tempDel2 = new File(legacyTemp2);
			if (tempDel2.exists()) {

				FileUtil.deleteQuietly(tempDel2);
			}

			// The ancestor's legacy output, no longer referenced by ancestorRepl once merge-mode
			// stages have run.
			File tempDel3 = new File(legacyTemp3);
			if (tempDel3.exists()) {

				FileUtil.deleteQuietly(tempDel3);
			}
		}

		return result;
	}

	/**
	 * 
	 * @param fsh
	 * @return DeltaXML FilterChain
	 * @throws Exception
	 */
	private static FilterChain createFilterInChain(FilterStepHelper fsh) throws Exception {

		// Create the filter steps:
		URL preprocessCasesUrl = XmlConfigMergeGenerator.class.getClassLoader()
				.getResource("xsl/preprocess-cases.xsl");
		// Each stylesheet is resolved from the classpath; getResource yields null when a resource
		// is absent.
		URL setKeyConfigUrl = XmlConfigMergeGenerator.class.getClassLoader()
				.getResource("xsl/set-keys.xsl");
		URL addPositionToKeys = XmlConfigMergeGenerator.class.getClassLoader()
				.getResource("xsl/add-position-to-keys.xsl");

		URL removeObjectId = XmlConfigMergeGenerator.class.getClassLoader()
				.getResource("xsl/remove-object-id.xsl");

		// Special dialog handling of flattened property dialogs
		URL setFlattenPropDialogsUrl = XmlConfigMergeGenerator.class.getClassLoader()
				.getResource("xsl/dialog-handling/flatten-dialog.xsl");

		// NormalizeSpace is a built-in filter rather than a stylesheet; as the first step, it
		// normalizes whitespace before any stylesheet sees the input.
		FilterStep fsSpace = fsh.newFilterStep(new NormalizeSpace(), "normalizing-space");
		FilterStep fsPreprocess = fsh.newFilterStep(preprocessCasesUrl, "preprocess-cases");
		FilterStep fsKeyConfig = fsh.newFilterStep(setKeyConfigUrl, "keying-configurations");
		// The second argument of each newFilterStep call is only the step's name.
		FilterStep fsAddPositionToKeys = fsh.newFilterStep(addPositionToKeys, "adding-position-to-identical-keys");
		FilterStep fsRemoveObjectId = fsh.newFilterStep(removeObjectId, "removing-object-id");
		FilterStep fsFlattenPropDialogs = fsh.newFilterStep(setFlattenPropDialogsUrl, "flattening-property-dialogs");

		// Create the filter chain (with the steps added):
		FilterChain inFc = fsh.newFilterChain();
		// Steps run in the order they are added, so whitespace normalization precedes keying and
		// key positions are added after keys are set.
		inFc.addStep(fsSpace);
		inFc.addStep(fsPreprocess);
		inFc.addStep(fsKeyConfig);
		inFc.addStep(fsAddPositionToKeys);
		inFc.addStep(fsRemoveObjectId);
		inFc.addStep(fsFlattenPropDialogs);

		return inFc;

	}

	/**
	 * 
	 * @param fsh
	 * @param ancestorName
	 * @param config1Name
	 * @param config2Name
	 * @return DeltaXML FilterChain
	 * @throws Exception
	 */
	private static FilterChain createFilterOutChain(FilterStepHelper fsh, boolean isMergeMode,
			String ancestorName, String config1Name, String config2Name, String locale, boolean isRawXmlMode,
			boolean noOutChain) throws Exception {

		// Create the filter steps

		URL indentURL = XmlConfigMergeGenerator.class.getClassLoader().getResource("xsl/indent.xsl");
		URL removeExcessValuesUrl = XmlConfigMergeGenerator.class.getClassLoader()
				.getResource("xsl/remove-excess-values.xsl");
		URL markConflictsUrl = XmlConfigMergeGenerator.class.getClassLoader().getResource("xsl/mark-conflicts.xsl");
		URL edgeCasesUrl = XmlConfigMergeGenerator.class.getClassLoader().getResource("xsl/check-edge-cases.xsl");
		URL generateDialogIdsUrl = XmlConfigMergeGenerator.class.getClassLoader()
				.getResource("xsl/dialog-handling/generate-dialog-ids.xsl");
		URL tallyConflictsUrl = XmlConfigMergeGenerator.class.getClassLoader().getResource("xsl/tally-conflicts.xsl");

		// Special dialog handling of flattened property dialogs
		URL setMarkMovedPropDialogsUrl = XmlConfigMergeGenerator.class.getClassLoader()
				.getResource("xsl/dialog-handling/mark-moved-items.xsl");
		URL setMatchMovedPropDialogsUrl = XmlConfigMergeGenerator.class.getClassLoader()
				.getResource("xsl/dialog-handling/match-moved-items.xsl");
		URL removeFlatPropsDialogUrl = XmlConfigMergeGenerator.class.getClassLoader()
				.getResource("xsl/dialog-handling/remove-flattened-property-dialog.xsl");
		URL verifyMovedItemsUrl = XmlConfigMergeGenerator.class.getClassLoader()
				.getResource("xsl/dialog-handling/verify-moved-items.xsl");
		URL markContainsMovedUrl = XmlConfigMergeGenerator.class.getClassLoader()
				.getResource("xsl/dialog-handling/mark-contains-moved.xsl");

		// Replace leftover tag capitals
		URL replaceTagCapitalsUrl = XmlConfigMergeGenerator.class.getClassLoader().getResource("xsl/replace-xml-caps.xsl");
		
		// Removes non-essential markup
		URL removeNonessentialMarkupUrl = XmlConfigMergeGenerator.class.getClassLoader().getResource("xsl/remove-nonessential-markup.xsl");

		// Filter steps for indenting raw xml
		FilterStep fsIndent = fsh.newFilterStep(indentURL, "indent");

		FilterStep fsRemoveExcessValues = fsh.newFilterStep(removeExcessValuesUrl, "remomve-excess-values");

		// Special moved items check
		FilterStep fsMarkMovedItems = fsh.newFilterStep(setMarkMovedPropDialogsUrl, "mark-moved-items");
		FilterStep fsMatchMovedItems = fsh.newFilterStep(setMatchMovedPropDialogsUrl, "match-moved-items");
		FilterStep fsRemoveFlatDialog = fsh.newFilterStep(removeFlatPropsDialogUrl, "remove-flat-property-dialog");
		FilterStep fsVerifyMovedItems = fsh.newFilterStep(verifyMovedItemsUrl, "verify-moved-items");
		FilterStep fsMarkContainsMoved = fsh.newFilterStep(markContainsMovedUrl, "contains-moved-items");

		// Marking conflict
		FilterStep fsMarkConflicts = fsh.newFilterStep(markConflictsUrl, "mark-conflicts");
		// Passes the mode to the stylesheet so conflict marking can differ between merge and diff
		// output.
		fsMarkConflicts.setParameterValue("isMergeMode", isMergeMode);
		FilterStep fsCheckEdgeCases = fsh.newFilterStep(edgeCasesUrl, "check-edge-cases");
		FilterStep fsGenerateDialogIds = fsh.newFilterStep(generateDialogIdsUrl, "generate-dialog-ids");
		FilterStep fsTallyConflicts = fsh.newFilterStep(tallyConflictsUrl, "tally-conflicts");
		FilterStep fsReplaceTagCaps = fsh.newFilterStep(replaceTagCapitalsUrl, "replacing-xml-tag-capitals");
		FilterStep fsRemoveNonEssentialMarkup = fsh.newFilterStep(removeNonessentialMarkupUrl, "removing-nonessential-markup");

		// Create the filter chain (with the steps added):
		FilterChain outFc = fsh.newFilterChain();

		// Post-processing steps and localized labels
		if (!noOutChain) {
			// When noOutChain is false, these twelve steps run in this order, followed by the
			// localized label step.
			outFc.addStep(fsRemoveExcessValues);
			outFc.addStep(fsMarkMovedItems);
			outFc.addStep(fsMatchMovedItems);
			outFc.addStep(fsRemoveFlatDialog);
			outFc.addStep(fsVerifyMovedItems);
			outFc.addStep(fsMarkContainsMoved);
			outFc.addStep(fsMarkConflicts);
			outFc.addStep(fsCheckEdgeCases);
			outFc.addStep(fsGenerateDialogIds);
			outFc.addStep(fsTallyConflicts);
			outFc.addStep(fsReplaceTagCaps);
			outFc.addStep(fsRemoveNonEssentialMarkup);

			// Builds the label path from mode and locale, for example merge mode with locale "fr"
			// gives xsl/merge-util/strings/fr/strings.xsl; an unmatched locale leaves labelPath
			// null.
			String type = isMergeMode ? "merge-util" : "diff-util";

			URL labelPath = XmlConfigMergeGenerator.class.getClassLoader()
					.getResource("xsl/" + type + "/strings/" + locale + "/strings.xsl");
			FilterStep fsLabel = fsh.newFilterStep(labelPath, "adding-labels");
			outFc.addStep(fsLabel);
		}
		
		// Add either xml diff or merge util depending on output mode
		if (isRawXmlMode) {

			// Raw mode ends with indentation only; with noOutChain also set, this single step is
			// the whole output chain.
			outFc.addStep(fsIndent);
		} else {

			// Otherwise the last step renders the page with the merge or diff stylesheet, and both
			// receive the same three display names.
			if (isMergeMode) {

				// Generates the merge util's url
				URL mergeUtilUrl = XmlConfigMergeGenerator.class.getClassLoader()
						.getResource("xsl/merge-util/configMerge.xsl");
				FilterStep fsMergeUtil = fsh.newFilterStep(mergeUtilUrl, "merge-util");
				fsMergeUtil.setParameterValue("ancestorName", ancestorName);
				fsMergeUtil.setParameterValue("config1Name", config1Name);
				fsMergeUtil.setParameterValue("config2Name", config2Name);
				outFc.addStep(fsMergeUtil);

			} else {

				URL diffUtilUrl = XmlConfigMergeGenerator.class.getClassLoader()
						.getResource("xsl/diff-util/configDiff.xsl");
				FilterStep fsDiffUtil = fsh.newFilterStep(diffUtilUrl, "diff-util");
				fsDiffUtil.setParameterValue("ancestorName", ancestorName);
				fsDiffUtil.setParameterValue("config1Name", config1Name);
				fsDiffUtil.setParameterValue("config2Name", config2Name);
				outFc.addStep(fsDiffUtil);
			}
		}

		// The chain is returned unattached; the caller sets it on the engine's final output
		// extension point.
		return outFc;

	}

	/**
	 * Runs one input through the legacy stylesheet into a new temp XML file. Transformer and I/O
	 * errors are printed, not thrown, and the method returns whatever result holds: null if the
	 * failure came before the temp file was created, otherwise the partly written file.
	 */
	private static File handleLegacyConfig(File config) throws ParserConfigurationException, SAXException {

		File result = null;
		try {

			LOG.info("Applying Legacy Filter on {}", config.getName());

			StopWatch stopWatch = new StopWatch(true);

			URL filterNonXmlContentUrl = XmlConfigMergeGenerator.class.getClassLoader()
					.getResource("xsl/legacy/legacy-tag-filter.xsl");

			// A new factory and compiled transformer are made on every call; nothing is cached
			// between inputs.
			TransformerFactory factory = TransformerFactory.newInstance();
			// Enables the JAXP secure-processing feature before any stylesheet is compiled.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			
			Transformer legacyTransformer;
			// The stylesheet stream is closed as soon as the transformer is compiled, since the
			// transformer no longer reads it.
			try (InputStream xsltStream = filterNonXmlContentUrl.openStream()) {
				Source xslt = new StreamSource(xsltStream);
				legacyTransformer = factory.newTransformer(xslt);
			}
			// Indents output by four spaces using the Apache-specific property, alongside standard
			// indent and UTF-8 encoding.
			legacyTransformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			legacyTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
			legacyTransformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			// Created before the transform, so a failing transform still returns this file.
			result = FileUtil.createTempFile("xml");

			Source configSource = new StreamSource(config);
			legacyTransformer.transform(configSource, new StreamResult(result));

			LOG.info("Legacy Filter : {}", stopWatch.getSeconds());

		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Same steps as the legacy filter, but the stylesheet is chosen by resourcePath and receives
	 * the id parameter; errors are printed and result is returned, null if the failure came before
	 * the temp file existed.
	 */
	private static File handleXmlConfig(File config, String id, String resourcePath) {

		File result = null;
		try {

			StopWatch stopWatch = new StopWatch(true);

			// A resourcePath not on the classpath gives a null url, and openStream then fails
			// outside the caught exception types.
			URL url = XmlConfigMergeGenerator.class.getClassLoader().getResource(resourcePath);

			TransformerFactory factory = TransformerFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			Transformer transformer;
			try (InputStream xslStream = url.openStream()) {
				Source xmlSource = new StreamSource(xslStream);
				transformer = factory.newTransformer(xmlSource);
			}
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Set before transforming so the stylesheet can tell which input ("a", "edit1" or
			// "edit2") it is processing.
			transformer.setParameter("id", id);

			// Each call writes a new temp file and leaves the input file in place; the caller owns
			// and deletes both.
			result = FileUtil.createTempFile("xml");

			Source configSource = new StreamSource(config);
			transformer.transform(configSource, new StreamResult(result));

			LOG.info("XML Filter : {}", stopWatch.getSeconds());

		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}
}
