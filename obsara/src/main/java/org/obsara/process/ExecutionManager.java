/*
 * Runs a process template as a tree of call instances and returns the root's completion code. A
 * factory resolves the template and logger, then execute builds the root instance, and
 * executeCallInstance prepares each instance once: its process block, its children and, for
 * process calls, a process object. It then runs the instance once or per block record, dispatching
 * to process, query, template or generic handling, where query and template handling recurse into
 * the children. Records, template call parameters and the current call instance are pushed on the
 * shared symbol resolver around each call. The finalize methods then finalize and re-arm instances
 * according to their reset depth.
 */
package org.obsara.process;

import java.util.ArrayList;
import java.util.HashMap;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.config.ConditionalList;
import org.obsara.config.ConfigCache;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;
import org.obsara.evaluator.EvaluationException;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.SymbolResolvingException;
import org.obsara.log.DummyLogger;
import org.obsara.log.LogDefinition;
import org.obsara.log.Logger;
import org.obsara.log.LoggerException;
import org.obsara.log.LoggerManager;
import org.obsara.security.AccessControlDefinition;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.SystemConfig;

public class ExecutionManager
{
	private ObsaRaRequest request;
	private ProcessTemplateCallDefinition callDef;
	private MMSymbolResolver mmsr;
	private Logger logger;
	/**
	 * Set only by the name-based factory, so execute(CallInstance) pops "logdef" only when this
	 * manager pushed it; the call-definition factory leaves it false.
	 */
	private boolean logdefPushed = false;

	/**
	 * Static monitor shared by every manager; it serializes building a ProcessTemplateConfig and
	 * attaching it to a newly loaded unit.
	 */
	private static final String lock = "lock";


	/**
	 * Only takes the resolver from the request; callDef and logger are filled in by the factories,
	 * which are the only way to build an instance.
	 */
	private ExecutionManager (ObsaRaRequest request)
		{
			this.request = request;
			mmsr = request.getSymbolResolver();
		}

	/**
	 * Relative lookup first: with templateName "sub" and callerPage "pages.main", unit
	 * "pages.main.sub" is tried, then plain "sub"; a name starting with '/', an empty name or a
	 * null callerPage goes straight to the plain lookup.
	 */
	public static ExecutionManager getExecutionManager (String templateName, String callerPage, ObsaRaRequest request, LogDefinition logdef) throws ProcessManagingException
		{
			try
				{
					ExecutionManager em = new ExecutionManager(request);

					ConfigUnit unit  = null;
					if (templateName.length()>0 && templateName.charAt(0)!='/' && callerPage!=null)
						// specifed path is relative to the caller page
						unit = ConfigCache.getUnit("processTemplate", callerPage + '.' + templateName);
					if (unit==null)
						unit = ConfigCache.getUnit("processTemplate", templateName);

					if (unit==null)
						throw new ProcessManagingException("PROCESS_TEMPLATE_MISSING", new String[] {templateName}, null);


					ProcessTemplateConfig ptc = null;
					// A new unit gets its config built and cached as the unit's data object; later
					// calls reuse that cached object.
					if (unit.isNew())
						synchronized (ExecutionManager.lock)
							{
								ptc = new ProcessTemplateConfig(unit);
								unit.setDataObject(ptc);
							}
					else
						ptc = (ProcessTemplateConfig)unit.getDataObject();
					em.callDef = new ProcessTemplateCallDefinition(null, null);
					em.callDef.setTemplateConfig(ptc);

					// The logdef stays on the request stack until execute(CallInstance) pops it in
					// its finally block.
					request.push("logdef", logdef);
					em.logdefPushed = true;
					// With logging disabled a DummyLogger is used and nothing is pushed as
					// "logger".
					if (SystemConfig.loggingDisabled())
						em.logger = new DummyLogger();
					else
						{
							em.logger = LoggerManager.getLogger(request, logdef.getLoggerName());
							em.logger.setId(templateName);
							em.logger.setLevel(logdef.getLevel());
							em.logger.setResourceBundleName("obsara");
							em.logger.prepare();
							request.push("logger", em.logger);
						}

					return em;
				}
			catch (LoggerException ex)
				{
					// Both logger and configuration failures are reported on the request first,
					// then wrapped for the caller.
					request.createMessage(ex);
					throw new ProcessManagingException(ex);
				}
			catch (ConfigurationException ex)
				{
					request.createMessage(ex);
					throw new ProcessManagingException(ex);
				}
		}

	/**
	 * Reuses an existing call definition and logger and pushes nothing onto the request, so
	 * execute will not pop "logdef".
	 */
	public static ExecutionManager getExecutionManager (ProcessTemplateCallDefinition callDef, ObsaRaRequest request, Logger logger) throws ProcessManagingException
		{
			ExecutionManager em = new ExecutionManager(request);
			em.callDef = callDef;
			em.logger = logger;
			return em;
		}


	/**
	 * Publishes the code in the VPool as "_<step>_cc"; a step "load" finishing with code 20 sets
	 * "_load_cc" to "20". Instances without a pure step name publish nothing.
	 */
	private void flushCompletionCode (CallInstance ci)
		{
			String stepName = ci.callDef.getPureStepName();
			if (stepName!=null)
				request.getVPool().put("_" + stepName + "_cc", "" + ci.completionCode);
		}

	/**
	 * Builds the root instance with no parent and its reset setting from the definition, and makes
	 * it the resolver's current call instance before running it.
	 */
	public int execute () throws ProcessManagingException
		{
			CallInstance ci = null;
			try
				{
					 ci = new CallInstance(null, callDef);
					 ci.setReset(callDef.getReset(request));
				}
			catch (ConfigParameterException ex)
				{
					createMessage(ex, ci);
					throw new ProcessManagingException(ex);
				}
			mmsr.setProcessCallInstance(ci);

			return execute(ci);
		}

	/**
	 * Runs the tree, then finalizes from depth 99 with force set, so every instance whose
	 * resetDepth fits its depth, or equals 200, is finalized before the code is returned.
	 */
	public int execute (CallInstance ci) throws ProcessManagingException
		{
			try
				{
					mmsr.setProcessCallInstance(ci);
					long t1 = System.currentTimeMillis();

					executeCallInstance(ci, null);

					finalize(ci, 99, true);

					// t2-t1 is the elapsed wall time in milliseconds shown in the completion log
					// line.
					long t2 = System.currentTimeMillis();
					mmsr.setProcessCallInstance(null);

					if (logger.LEVEL1)
						logger.printres("TEMPLATE_EXECUTION_COMPLETED", new String[] {callDef.getTargetName(), (t2-t1)+"", ci.completionCode+""});
					return ci.completionCode;
				}
			finally
				{
					if (logdefPushed)
						request.pop("logdef");
				}
		}


	/**
	 * Messages go to the instance's process when it has one, so they are tied to that process;
	 * otherwise to the request.
	 */
	public void createMessage (Exception ex, CallInstance ci)
		{
			if (ci.process!=null)
				ci.process.createMessage(ex);
			else
				request.createMessage(ex);
		}


	/**
	 * Per-manager record of template configs that already passed the access check; the "*" value
	 * only marks presence.
	 */
	private HashMap checkedTemplates = null;
	/**
	 * Skipped entirely when the session has "temporary.loggedin". Only passing checks are
	 * recorded: a denial throws before the put, so a later call checks again. A config without an
	 * access definition counts as passing.
	 */
	private void checkTemplateAccess (ProcessTemplateConfig ptconfig) throws ProcessManagingException
		{
			if (request.getMMSession().getAttribute("temporary.loggedin")!=null)
				return;

			// if already checked, proceed
			if (checkedTemplates==null)
				checkedTemplates = new HashMap();
			else if (checkedTemplates.get(ptconfig)!=null)
				return;

			try
				{
					AccessControlDefinition acd = ptconfig.getAccessControlDefinition(request);
					if (acd!=null)
						{
							boolean hasAccess = false;
							try
								{
									// Any failure inside the security check is wrapped, so the
									// caller sees only ProcessManagingException.
									hasAccess = org.obsara.security.SecurityManager.checkAccessAuthority(request, acd);
								}
							catch (Exception e)
								{
									throw new ProcessManagingException(e);
								}

							if (!hasAccess)
								throw new ProcessManagingException("NOT_AUTHORIZED_TO_ACCESS", new String[] {acd.getCheckPoint()}, null);
						}
				}
			catch (ConfigParameterException ex)
				{
					throw new ProcessManagingException(ex);
				}

			checkedTemplates.put(ptconfig, "*");
		}


	/**
	 * Picks the block for this run: a named pool block, else the dummy block at levels 0 and 1. At
	 * deeper levels with no name pb stays null and the instance keeps any block and record it
	 * already had.
	 */
	private void setProcessBlock (CallInstance ci) throws ProcessManagingException
		{
			String blockName = null;
			try
				{
					blockName = ci.callDef.getBlockName(request);
				}
			catch (ConfigParameterException ex)
				{
					throw new ProcessManagingException("PROCESS_BLOCK_ERROR", new String[] {blockName}, ex);
				}

			ProcessBlock pb = null;

			if (blockName!=null && blockName.length()!=0)
				{
					pb = ProcessBlockPool.getPool(request).getBlock(blockName);
					if (logger.LEVEL2) logger.printres("USING_PROCESS_BLOCK", ci.callDef.getStepName(), blockName, pb.getRecordCount()+"");
				}
			else if (ci.level<2) // dummy block is available only for top and procedure level
				{
					// if no process block is specified - it will use the dummy block
					if (logger.LEVEL2) logger.printres("USING_DUMMY_BLOCK", ci.callDef.getStepName());
					pb = ProcessBlockPool.getDummyBlock();
				}

			// blockName is stored even when null; executeCallInstance uses null to choose a single
			// call instead of the per-record loop.
			ci.blockName = blockName;
			if (pb!=null)
				{
					ci.processBlock = pb;
					ci.processRecord = new ProcessRecord(pb);
				}

			try
				{
					// The record filter is fetched again on every run, not only when first
					// preparing.
					ci.recordFilter = ci.callDef.getRecordFilter(request);
				}
			catch (ConfigParameterException ex)
				{
					throw new ProcessManagingException("PROCESS_BLOCK_ERROR", new String[] {blockName}, ex);
				}
			if (ci.recordFilter!=null && logger.LEVEL2)
				logger.printres("RECORD_FILTER", ci.callDef.getStepName(), ci.recordFilter + "");
		}


	/**
	 * Config errors become ConditionEvaluationException; at LEVEL3 the result is logged, except a
	 * true result for the condition text "_maxlcc=0", which is not logged.
	 */
	private boolean precondSatisfied (CallDefinition callDef) throws ConditionEvaluationException
		{
			boolean satisfied = false;
			try
				{
					satisfied = callDef.precondSatisfied(request);
				}
			catch (ConfigParameterException ex)
				{
					throw new ConditionEvaluationException(ex);
				}

			if (logger.LEVEL3 && callDef.getCondition()!=null)
				{
					String s0 = callDef.getCondition().toString();
					String s1 = callDef.getStepName();
					if (satisfied)
						{
							if (!callDef.getCondition().toString().equals("_maxlcc=0"))
								logger.printres("PRECONDITION_EVAL_RESULT_TRUE", s0, s1);
						}
					else
						logger.printres("PRECONDITION_EVAL_RESULT_FALSE", s0, s1);
				}

			return satisfied;
		}



	/**
	 * The filter is evaluated through the resolver, so it sees whichever process record the caller
	 * pushed; with no filter every record passes. recnum is used only in the log line.
	 */
	private boolean isThroughRecordFilter (CallInstance ci, int recnum)  throws ConditionEvaluationException
		{
			try
				{
					if (ci.recordFilter!=null)
						{
							if (!ci.recordFilter.evalBool(mmsr))
								return false;
						}

					if (logger.LEVEL3)
						{
							if (ci.recordFilter!=null)
								logger.printres("CALLING_FOR_RECORD_THROUGH", ci.callDef.getStepName(), recnum+"");
							else
								logger.printres("CALLING_FOR_RECORD", ci.callDef.getStepName(), recnum+"");
						}

					return true;
				}
			catch (Exception ex)
				{
					// Any failure here, including one from logging, is reported with the filter's
					// text.
					throw new ConditionEvaluationException("ERROR_WHEN_TESTING_CONDITION", new String[] {ci.recordFilter.toString()}, ex);
				}
		}


	/**
	 * Chooses the handler by the definition's type, in this order; query and template calls indent
	 * the log around their nested output, and any other definition executes itself.
	 */
	private void callInstanceForRecord (CallInstance ci, ProcessRecord prec) throws ProcessException, ConfigParameterException, ProcessManagingException, EvaluationException, ConditionEvaluationException
		{
			if (ci.callDef instanceof ProcessCallDefinition)
				processRecord(ci, prec);
			else if (ci.callDef instanceof QueryProcessCallDefinition)
				{
					logger.incrIndent();
					processQueryRecord(ci, prec);
					logger.decrIndent();
				}
			else if (ci.callDef instanceof ProcessTemplateCallDefinition)
				{
					logger.incrIndent();
					processTemplateRecord(ci, prec);
					logger.decrIndent();
				}
			else
				ci.callDef.execute(request, ci, prec);
		}


	/**
	 * Instances are prepared once; later runs only choose the block again, because children and
	 * process stay in place until finalize clears prepared.
	 */
	private void executeCallInstance (CallInstance ci, ProcessRecord ownerRecord) throws ProcessManagingException
		{
			boolean pushed = false;

			try
				{

					if (!ci.prepared)
						{
							setProcessBlock(ci);

							prepareCallList(ci);

							if (ci.callDef instanceof ProcessCallDefinition || ci.callDef instanceof QueryProcessCallDefinition)
								prepareProcess(ci, logger.getInnerIndent());

							ci.prepared = true;
						}
					else
						setProcessBlock(ci);


					// An instance's own logdef is pushed for the whole run and popped in the
					// finally block.
					if (ci.logdef!=null)
						{
							request.push("logdef", ci.logdef);
							pushed = true;
						}

					try
						{
							ProcessBlock pb = ci.processBlock;
							// With no block name there is a single call, using the owner record if
							// one is given and otherwise the instance's own record, which is
							// logged as record 0. A process whose prepare failed (ci.exception) is
							// not called, as the block loop below stops on it.
							if (ci.blockName==null)
								{
									if (ci.exception==null && isThroughRecordFilter(ci, 0))
										{
											ProcessRecord prec = ownerRecord!=null ? ownerRecord : ci.processRecord;
											callInstanceForRecord(ci, prec);
										}
								}
							else
								{
									ProcessRecord prec = ci.processRecord;
									// Each record index is set on the shared record and pushed on
									// the resolver so the filter and process read that row; the
									// loop ends early once the instance records an exception.
									for (int i=0; i<pb.getRecordCount() && ci.exception==null; i++)
										{
											prec.setIndex(i);
											mmsr.pushProcessRecord(prec);
											if (isThroughRecordFilter(ci, i))
												callInstanceForRecord(ci, prec);
											mmsr.popProcessRecord();
											// After every record, children are finalized at depth
											// 1, so a child with resetDepth 1 or less is reset
											// before the next record.
											finalizeChildren(ci, 0);
										}
								}


							// Depth 0 here: the instance itself resets only if its resetDepth is 0
							// or less.
							finalize(ci, 0, false);
						}
					catch (Exception ex)
						{
							// Managing errors pass through after a message, condition errors are
							// wrapped, and anything else is printed and wrapped with the process
							// class name, or "" when no process exists.
							if (ex instanceof ProcessManagingException)
								{
									createMessage(ex, ci);
									throw (ProcessManagingException)ex;
								}
							else if (ex instanceof ConditionEvaluationException)
								{
									createMessage(ex, ci);
									throw new ProcessManagingException(ex);
								}

							ex.printStackTrace();

							String prm1 = "";
							if (ci.process!=null)
								prm1 = ci.process.getClass().getName();
							throw new ProcessManagingException("PROCESS_EXECUTION_ERROR", new String[] {prm1}, ex);
						}
				}
			finally
				{
					if (pushed)
						request.pop("logdef");
				}
		}




	/**
	 * ProcessException is not rethrown: it is stored in ci.exception with completion code 20 and
	 * reported, which stops the caller's record loop.
	 */
	private void processRecord (CallInstance ci, ProcessRecord prec) throws ProcessException, ConfigParameterException
		{
			try
				{
					// if process requires additional processing parameter
					HashMap params = ((ProcessCallDefinition)ci.callDef).getProcessCallParams();
					if (params!=null)
						{
							try
								{
									// Extra call parameters are visible to the process only during
									// this call; the finally pops them even if the process throws.
									mmsr.pushTCall(params);
									ci.process.processRecord(prec);
								}
							finally
								{
									mmsr.popTCall();
								}
						}
					else
						ci.process.processRecord(prec);
				}
			catch (org.obsara.process.ProcessException be)
				{
					ci.exception = be;
					ci.setCompletionCode(20);

					createMessage(be, ci);
				}
		}


	/**
	 * Runs the query for the given record. A query with no children sends its results to its
	 * output target; otherwise each result row is run through every child in turn. Any
	 * ProcessException stores the exception, sets code 20 and ends the method.
	 */
	private void processQueryRecord (CallInstance ci, ProcessRecord prec) throws ConfigParameterException, ProcessManagingException, EvaluationException, ConditionEvaluationException
		{
			QueryProcess process = (QueryProcess)ci.process;

			try
				{
					// if process requires additional processing parameter
					HashMap params = ((QueryProcessCallDefinition)ci.callDef).getProcessCallParams();
					if (params!=null)
						{
							try
								{
									mmsr.pushTCall(params);
									process.processRecord(prec);
								}
							finally
								{
									mmsr.popTCall();
								}
						}
					else
						process.processRecord(prec);
				}
			catch (org.obsara.process.ProcessException be)
				{
					ci.exception = be;
					ci.setCompletionCode(20);

					createMessage(be, ci);
					return;
				}
			// if no child, conclude at this branch. output to will be generated.
			if (ci.children.length==0)
				{
					prepareOutputTo(ci, process);
					return;
				}

			MemoryProcessBlock pb = null;
			ProcessRecord subrec = null;

			MemoryProcessRecord record;
			int count;

			try
				{
					record = process.getNextResultRecord();
					count = 0;
				}
			catch (org.obsara.process.ProcessException be)
				{
					ci.exception = be;
					ci.setCompletionCode(20);

					createMessage(be, ci);
					return;
				}
			while (record!=null && ci.exception==null)
				{
					count ++;
					// The one-row block is built on the first result, as field names are only read
					// once results exist, and is then reused for every row.
					if (pb==null)
						{
							String[] fieldNames = null;
							try
								{
									fieldNames = process.getFieldNames();
								}
							catch (org.obsara.process.ProcessException be)
								{
									ci.exception = be;
									ci.setCompletionCode(20);

									createMessage(be, ci);
									return;
								}

							if (logger.LEVEL2)
								{
									logger.printres("RETRIEVING_OUTPUT_RECORDS", ci.callDef.getStepName());
									logger.printres("FIELD_NAMES", printFieldNames(fieldNames));
								}

							pb = new MemoryProcessBlock(fieldNames);
							subrec = new ProcessRecord(pb);
							subrec.setIndex(0);
						}

					// Each row replaces the block's only record and stays pushed while the
					// children run with it as their owner record.
					mmsr.pushProcessRecord(subrec);
					pb.clearRecords();
					pb.addRecord(record);
					for (int i=0; i<ci.children.length && ci.exception==null; i++)
						{
							CallInstance child = ci.children[i];
							// A child whose precondition fails is skipped for this row only.
							if (precondSatisfied(child.callDef))
								executeCallInstance(child, subrec);
						}
					mmsr.popProcessRecord();

					// No further row is fetched once this instance has failed.
					if (ci.exception==null)
						try
							{
								record = process.getNextResultRecord();
							}
						catch (org.obsara.process.ProcessException be)
							{
								ci.exception = be;
								ci.setCompletionCode(20);

								createMessage(be, ci);
							}
				}
		}

	/**
	 * A child template with its own logger becomes the manager's logger for its run; the previous
	 * one is saved on the request as "emlogger" and restored in the finally block.
	 */
	private void processTemplateRecord (CallInstance ci, ProcessRecord prec) throws ConfigParameterException, ProcessManagingException, EvaluationException, ConditionEvaluationException
		{
			// push logger
			if (ci.logger!=null)
				{
					request.push("emlogger", logger);
					logger = ci.logger;
				}

			try
				{
					// Template call parameters stay pushed for all children and are popped in the
					// finally block.
					mmsr.pushTCall(((ProcessTemplateCallDefinition)ci.callDef).getTemplateCallParams());

					for (int i=0; i<ci.children.length && ci.exception==null; i++)
						{
							CallInstance child = ci.children[i];
							if (precondSatisfied(child.callDef))
								{
									// Each child is made the resolver's current call instance
									// while it runs, then this instance is restored.
									mmsr.setProcessCallInstance(child);
									executeCallInstance(child, prec);
									mmsr.setProcessCallInstance(ci);
								}
						}
				}
			finally
				{
					mmsr.popTCall();

					// pop logger
					if (ci.logger!=null)
						{
							logger = (Logger)request.peek("emlogger");
							request.pop("emlogger");
						}
				}
		}

	/**
	 * outputTo picks the target: "ADOM:orders" fills the request ADOM "orders"; "summary" with no
	 * colon becomes a memory block in the pool named "summary"; any other text with a colon, such
	 * as "vp:result", fills a request ADOM of that name and sets its XML as the symbol
	 * "vp:result". A null outputTo or null field names produce nothing.
	 */
	private void prepareOutputTo (CallInstance ci, QueryProcess process) throws ConfigParameterException, ProcessManagingException
		{
			String outputTo = ((QueryProcessCallDefinition)ci.callDef).getOutputTo(request);
			if (outputTo==null)
				return;

			MemoryProcessBlock pb = null;
			ADOM adom = null;

			String targetName = null;
			int targetType = -1; // 1 - process block, 2 - ADOM, 3 - string

			// get targetName, targetType
			if (outputTo.startsWith("ADOM:"))
				{
					targetName = outputTo.substring(5);
					targetType = 2;
				}
			else
				{
					// if no possibility for colon then it is a process block name
					if (outputTo.indexOf(':')==-1)
						{
							targetName = outputTo;
							targetType = 1;
						}
					else
						{
							targetName = outputTo;
							targetType = 3;
						}
				}

			String[] fieldNames = null;
			try
				{
					fieldNames = process.getFieldNames();
					if (fieldNames==null)
						return;
				}
			catch (org.obsara.process.ProcessException be)
				{
					ci.exception = be;
					ci.setCompletionCode(20);

					createMessage(be, ci);
					return;
				}

			if (logger.LEVEL2)
				{
					if (targetType==2)
						logger.printres("CREATING_REQUEST_ADOM_WITH_FIELDS", printFieldNames(fieldNames));
					else if (targetType==1)
						logger.printres("CREATING_MEMORYPROCESSBLOCK_WITH_FIELDS", printFieldNames(fieldNames));
					else if (targetType==3)
						logger.printres("CREATING_XMLSTRING_WITH_FIELDS", printFieldNames(fieldNames));
				}


			// create out block if appropriate
			if (targetType==1)
				{
					pb = new MemoryProcessBlock(fieldNames);
					// The new block also becomes this instance's process block, besides being
					// registered in the pool.
					ci.processBlock = pb;

					// add the new block to pool
					ProcessBlockPool.getPool(request).addBlock(targetName, pb);
				}
			else
				adom = request.newRequestADOM(targetName);


			int count = 0;
			MemoryProcessRecord record;

			try
				{
					record = process.getNextResultRecord();
				}
			catch (org.obsara.process.ProcessException be)
				{
					ci.exception = be;
					ci.setCompletionCode(20);

					createMessage(be, ci);
					return;
				}

			// All remaining result rows are copied; a fetch failure stores the exception with code
			// 20 and stops without logging a count.
			while (record!=null)
				{
					if (targetType==1)
						pb.addRecord(record);
					else
						addRecordToADOM(adom, fieldNames, record.fields);

					count ++;

					try
						{
							record = process.getNextResultRecord();
						}
					catch (org.obsara.process.ProcessException be)
						{
							ci.exception = be;
							ci.setCompletionCode(20);

							createMessage(be, ci);
							return;
						}
				}


			if (targetType==2)
				{
					if (logger.LEVEL2) logger.printres("NUMBER_OF_ADDED_RECORDS_ADOM", count+"");
				}
			else if (targetType==1)
				{
					if (logger.LEVEL2) logger.printres("NUMBER_OF_ADDED_RECORDS_MEMORYPROCESSBLOCK", count+"");
				}
			else if (targetType==3)
				{
					// set result xml to symbol
					String xml = adom.toXml(null);
					if (logger.LEVEL3)
						logger.printres("XML_SET_TO_SYMBOL_WITH_VALUE", targetName, xml);
					else if (logger.LEVEL2)
						logger.printres("XML_SET_TO_SYMBOL", targetName);

					try
						{
							request.getSymbolResolver().setValue(targetName, xml);
						}
					catch (SymbolResolvingException ex)
						{
							throw new ProcessManagingException(ex);
						}
				}
		}

	/**
	 * Each record becomes an "item" node with one value per field, null staying null; a field and
	 * value count mismatch throws.
	 */
	private void addRecordToADOM (ADOM adom, String[] fieldNames, Object[] record) throws ProcessManagingException
		{
			if (fieldNames.length!=record.length)
				throw new ProcessManagingException("INVALID_PROCESS_RECORD_ADDING", null, null);

			ADOMNode item = new ADOMNode("item");
			adom.addNode(item);

			for (int i=0; i<fieldNames.length; i++)
				{
					Object o = record[i];
					item.setNodeValue(fieldNames[i], o==null ? null : o.toString());
				}

			// Item ids come from a counter kept in the ADOM's "incr" node: when reading or parsing
			// it fails the id is 0, otherwise it is the stored value plus one, giving ids 0, 1, 2
			// in order of adding.
			int nodeid = 0;
		 	try
				{
					nodeid = Integer.parseInt(adom.getNodeValue("incr"));
					nodeid++;
				}
			catch (Exception ex) {}
			adom.setNodeValue("incr", nodeid+"");

			item.addAttribute("id", nodeid+"");
		}


	/**
	 * Joins names with commas for logging, so {"id","name"} gives "id,name"; an empty array gives
	 * "".
	 */
	private String printFieldNames (String[] fieldNames)
		{
			StringBuffer buf = new StringBuffer();
			for (int i=0; i<fieldNames.length; i++)
				{
					if (buf.length()>0)
						buf.append(',');
					buf.append(fieldNames[i]);
				}
			return buf.toString();
		}


	/**
	 * Resolved template configs by call definition, kept only for instances with a non-zero
	 * resetDepth; a cached config skips the config lookup, access check and logger setup when
	 * children are rebuilt.
	 */
	private HashMap cachedConfigs = null;
	/**
	 * Builds the child instances only while ci.children is null. Query calls take their own call
	 * list, template calls take the list from the cached or newly resolved config, and other
	 * definitions get an empty array. Each child takes its reset setting from its definition.
	 */
	private void prepareCallList (CallInstance ci) throws ProcessManagingException
		{
			if (ci.children ==null)
				{
					ConditionalList callList = null;

					if (ci.callDef instanceof QueryProcessCallDefinition)
						callList = ((QueryProcessCallDefinition)ci.callDef).getCallList();

					// if caller is a process template
					else if (ci.callDef instanceof ProcessTemplateCallDefinition)
						{
							if (callList==null)
								try
									{
										if (cachedConfigs!=null)
											{
												ProcessTemplateConfig config = (ProcessTemplateConfig)cachedConfigs.get(ci.callDef);
												if (config!=null)
													callList = config.callList;
											}

										if (callList==null)
											{
												ProcessTemplateConfig ptconfig = ((ProcessTemplateCallDefinition)ci.callDef).getTemplateConfig(request);
												checkTemplateAccess(ptconfig);
												callList = ptconfig.callList;

												if (ci.resetDepth!=0)
													{
														if (cachedConfigs==null)
															cachedConfigs = new HashMap();
														cachedConfigs.put(ci.callDef, ptconfig);
													}

												// A template without a logger gets one from its
												// config's log definition; ci.logdef is set even
												// when logging is disabled, so executeCallInstance
												// still pushes it.
												if (ci.logger==null)
													{
														ci.logdef = ptconfig.getLogDefinition(request);
														if (ci.logdef!=null)
															{
																if (!SystemConfig.loggingDisabled())
																	{
																		ci.logger = LoggerManager.getLogger(request, ci.logdef.getLoggerName());
																		ci.logger.setId(ptconfig.getName());
																		ci.logger.setLevel(ci.logdef.getLevel());
																		ci.logger.setResourceBundleName("obsara");
																		ci.logger.prepare();
																		request.push("logger", ci.logger);
																	}
															}
													}
											}
									}
								catch (LoggerException ex)
									{
										// A logger failure is only reported; building the call
										// list continues.
										createMessage(ex, ci);
									}
								catch (ConfigurationException ex)
									{
										createMessage(ex, ci);
										throw new ProcessManagingException(ex);
									}
						}

					if (callList==null)
						ci.children = new CallInstance[0];
					else
						{
							ArrayList list = callList.getList();
							ArrayList children = new ArrayList();
							try
								{
									for (int i=0; i<list.size(); i++)
										{
											CallDefinition cdef = (CallDefinition)list.get(i);
											CallInstance child = new CallInstance(ci, cdef);
											child.setReset(cdef.getReset(request));
											children.add(child);
										}
								}
							catch (ConfigParameterException ex)
								{
									createMessage(ex, ci);
									throw new ProcessManagingException(ex);
								}
							ci.children = new CallInstance[children.size()];
							children.toArray(ci.children);
						}
				}
		}


	/**
	 * Creates the process once through its class's no-argument constructor and wires in request,
	 * instance, definitions and logger. prepare() runs on every call, so a process re-armed by
	 * finalize is prepared again.
	 */
	private void prepareProcess (CallInstance ci, int indent) throws ProcessManagingException
		{
			// if already registered, skip
			if (ci.process==null)
				{
					if (logger.LEVEL3) logger.printres("PREPARING_PROCESS", ci.callDef.getStepName());

					String className = ci.callDef.getProcessConfig().getClassName();
					Process process;

					try
						{
							process = (Process)(Class.forName(className).newInstance());
						}
					catch (Exception ex)
						{
							// The exception is stored before throwing so the instance counts as
							// failed.
							ci.exception = ex;
							throw new ProcessManagingException("UNABLE_TO_LOAD_PROCESS_CLASS", new String[] {className}, ex);
						}

					process.request = request;
					process.callInstance = ci;
					process.callDef = ci.callDef;
					process.processConfig = ci.callDef.getProcessConfig();

					try
						{
							if (SystemConfig.loggingDisabled())
								process.logger = new DummyLogger();
							else
								{
									// The logger is named after the step and uses the process
									// config's unit name as its resource bundle.
									ci.logdef = ci.callDef.getLogDefinition(request);
									process.logger = LoggerManager.getLogger(request, ci.logdef.getLoggerName());
									process.logger.setId(ci.callDef.getStepName());
									process.logger.setLevel(ci.logdef.getLevel());
									process.logger.setResourceBundleName(ci.callDef.getProcessConfig().getUnitName());
									process.logger.prepare();
									request.push("logger", process.logger);
								}
						}
					catch (LoggerException ex)
						{
							throw new ProcessManagingException(ex);
						}
					catch (ConfigParameterException ex)
						{
							throw new ProcessManagingException(ex);
						}

					// The process logs at the manager's inner indent as it stood when preparing.
					process.logger.setIndent(indent);

					ci.process = process;
				}

			try
				{
					// A failing prepare is recorded with code 20 rather than thrown; the record
					// loop in executeCallInstance then runs no records for this instance.
					ci.process.prepare();
				}
			catch (org.obsara.process.ProcessException ex)
				{
					ci.exception = ex;
					createMessage(ex, ci);
					ci.setCompletionCode(20);
				}
		}

	/**
	 * Finalizes each child one level deeper without forcing; called after every block record.
	 */
	private void finalizeChildren (CallInstance ci, int depth) throws ProcessManagingException
		{
			if (ci.children!=null)
				for (int i=0; i<ci.children.length; i++)
					finalize(ci.children[i], depth+1, false);
		}

	/**
	 * Depth-first, children before the parent. A prepared instance resets when its resetDepth is
	 * at most depth, and a reset forces all its descendants. A forced instance is finalized only
	 * if prepared with resetDepth 200. Example: a child at depth 1 with resetDepth 5 is not
	 * finalized even when forced.
	 */
	private void finalize (CallInstance ci, int depth, boolean force) throws ProcessManagingException
		{
			boolean reset = ci.prepared && ci.resetDepth<=depth;
			if (reset)
				force = reset;

			if (ci.children!=null)
				for (int i=0; i<ci.children.length; i++)
					finalize(ci.children[i], depth+1, force || reset);
			try
				{
					// Finalizing clears prepared, so the next run prepares the instance and
					// prepares its process again.
					if (reset || (ci.prepared && force && ci.resetDepth==200))
						{
							if (ci.process!=null)
								{
									if (logger.LEVEL2)
										{
											logger.decrIndent();
											logger.printres("NOW_FINALIZING", ci.callDef.getStepName());
											logger.incrIndent();
										}

									ci.process.finalizeProcess();
									if (!SystemConfig.loggingDisabled())
										ci.process.logger.finalize();
								}
							ci.prepared = false;

							// Dynamic template targets drop their children so the call list is
							// built again on the next run.
							if (ci.children!=null && ci.callDef instanceof ProcessTemplateCallDefinition && ((ProcessTemplateCallDefinition)ci.callDef).isTargetDynamic())
								ci.children = null;
						}

					// Completion codes are published for every visited instance, whether or not it
					// was finalized.
					flushCompletionCode(ci);
				}
			catch (org.obsara.process.ProcessException be)
				{
					// A failing finalize is recorded with code 20 and reported, not thrown.
					ci.exception = be;
					ci.setCompletionCode(20);

					createMessage(be, ci);
				}
		}
}
