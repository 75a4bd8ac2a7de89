/*
 * Scheduled job that pulls external exchange rates for one rate table, stores the new rate records
 * and reports the outcome to a user through the message center. execute reads its settings from
 * the job parameter map and picks a date range from type: "0" is today and "1" is the previous
 * calendar month. It sends that range, with the datasource as group, to PublicResourceUtil and
 * passes the parsed rows to batchSaveExchangeRate. That method skips unwanted or already covered
 * rows and saves the rest in one operation. The same map also supplies the notice's receiver,
 * channel, text prefix and table name, so the results are reported through sendMessage(map, msg).
 */
package kd.bd.assistant.task;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.assistant.plugin.util.PublicResourceUtil;
import kd.bd.assistant.plugin.util.SyncPlanUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class ExrateSyncTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(ExrateSyncTask.class);

    /**
     * Expects the map keys type, exratetable (a rate table number), datasource and an optional
     * currpair, plus notifyuser, notifyType, msg and name for the notice. Empty settings, an
     * unknown table or an unknown type only log or return, with no notice. From the remote call
     * on, the normal paths and both exception handlers end in a sendMessage call.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            String type = (String) map.get("type");
            String exratetable = (String) map.get("exratetable");
            String datasource = (String) map.get("datasource");

            List<String> currPairList = null;
            if (map.get("currpair") != null) {
                // Unchecked cast: the value must be a list of pair strings such as "USD/CNY"; null
                // leaves the list null, so every pair is synced.
                currPairList = (List<String>) map.get("currpair");
            }
            logger.info("自动同步外部汇率参数," +
                    "type:" + type + "," +
                    "exratetable:" + exratetable + "," +
                    "datasource:" + datasource + "," +
                    "currPair:" + currPairList);

            if (StringUtils.isEmpty(type) || StringUtils.isEmpty(exratetable) || StringUtils.isEmpty(datasource)) {
                logger.error("自动同步外部汇率参数为空");
                return;
            }
            // Only existence is checked here; the table row is reloaded later by the same number
            // to read its expirydate flag.
            boolean exists = QueryServiceHelper.exists("bd_exratetable", new QFilter[]{new QFilter("number", "=", exratetable)});
            if (!exists) {
                logger.error("自动同步外部汇率汇率表不存在,number:" + exratetable);
                return;
            }
            // 请求外部接口查询外部汇率
            String msg;
            Map<String, Object> bodyMap = new HashMap<>(16);
            bodyMap.put("group", datasource);
            // Dates travel as yyyy-MM-dd strings, and parsing one back gives midnight of that day,
            // so the effect dates built from them compare equal to stored ones.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String today = dateFormat.format(new Date());
            switch (type) {
                // 当天
                case "0":
                    bodyMap.put("startDate", today);
                    bodyMap.put("endDate", today);
                    break;
                // 上个月
                case "1":
                    // Previous calendar month: a run on any day of March requests from the first
                    // to the last day of February, with getActualMaximum giving 28 or 29 as the
                    // year needs.
                    Calendar caStartDate = Calendar.getInstance();
                    caStartDate.add(Calendar.MONTH, -1);
                    caStartDate.set(Calendar.DAY_OF_MONTH, 1);
                    String startDate = dateFormat.format(caStartDate.getTime());
                    bodyMap.put("startDate", startDate);

                    Calendar caEndDate = Calendar.getInstance();
                    caEndDate.add(Calendar.MONTH, -1);
                    caEndDate.set(Calendar.DAY_OF_MONTH, caEndDate.getActualMaximum(Calendar.DAY_OF_MONTH));
                    String endDate = dateFormat.format(caEndDate.getTime());
                    bodyMap.put("endDate", endDate);
                    break;
                // Any other type ends the job before the remote call and without a notice.
                default:
                    return;
            }
            String response = PublicResourceUtil.getCnyCurRateList(bodyMap);
            // checkAndFormatResult throws KDException for an error status, so the branches below
            // only see rows from a successful reply, though data may still be null or empty.
            List<Map<String, Object>> data = checkAndFormatResult(response);

            // Default notice text, which survives only when type "1" gets no rows.
            msg = ResManager.loadKDString("未获取到有效数据。", "ExrateSyncTask_005", "bos-i18nbd-formplugin");
            // 当天
            switch (type) {
                case "0":
                    if (data != null && !data.isEmpty()) {
                        // Today at midnight serves as both effect and expiry date, so each saved
                        // row covers a single day.
                        Date quotationDate = dateFormat.parse(today);
                        msg = batchSaveExchangeRate(data, datasource, exratetable, quotationDate, quotationDate, currPairList);
                    } else {
                        // 未获取到有效数据，进入补偿重试机制
                        SyncPlanUtil.createPlan(map);
                        msg = ResManager.loadKDString("未获取到有效数据，进入补偿重试机制。", "ExrateSyncTask_7", "bos-i18nbd-formplugin");
                        sendMessage(map, msg);
                        return;
                    }
                    break;
                case "1":
                    // 上个月
                    if (data != null && !data.isEmpty()) {
                        // 获取上月最大日期
                        Date maxDate = null;
                        // The rows may span the whole month, so the latest quotation date is found
                        // first; e.g. rows dated the 27th and the 28th give the 28th.
                        for (Map<String, Object> v : data) {
                            Date date = dateFormat.parse((String) v.get("quotationDate"));
                            if (maxDate == null) {
                                maxDate = date;
                            } else if (date.after(maxDate)) {
                                maxDate = date;
                            }
                        }
                        // 筛选最大日期中的数据
                        List<Map<String, Object>> result = new ArrayList<>();
                        // Keeps only the rows quoted on that latest date.
                        for (Map<String, Object> v : data) {
                            Date date = dateFormat.parse((String) v.get("quotationDate"));
                            if (maxDate != null && maxDate.equals(date)) {
                                result.add(v);
                            }
                        }

                        // 获取当月最大日期
                        Calendar expirationCalendar = Calendar.getInstance();
                        // The expiry is the last day of the run month, not of the quoted month,
                        // and format-then-parse truncates it to midnight.
                        expirationCalendar.set(Calendar.DAY_OF_MONTH, expirationCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                        Date expirationDate = dateFormat.parse(dateFormat.format(expirationCalendar.getTime()));

                        Date startDate;
                        // 获取汇率表的有效月限制
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_exratetable", "id,number,expirydate",
                                new QFilter[]{new QFilter("number", "=", exratetable)});
                        Boolean expiry = (Boolean) dynamicObject.get("expirydate");
                        // With the expirydate flag set, the rates take effect from the first day
                        // of the run month. Otherwise they take effect from the last calendar day
                        // of the previous month, which is not maxDate when the last quote came
                        // earlier.
                        if (expiry) {
                            // 汇率表的有效期间为当月，有效期起点为当月第一天
                            Calendar monthStartDate = Calendar.getInstance();
                            monthStartDate.set(Calendar.DAY_OF_MONTH, 1);
                            startDate = dateFormat.parse(dateFormat.format(monthStartDate.getTime()));
                        } else {
                            // 汇率表的有效期间为非当月，有效期起点为上个月最大日期
                            Calendar monthStartDate = Calendar.getInstance();
                            monthStartDate.add(Calendar.MONTH, -1);
                            monthStartDate.set(Calendar.DAY_OF_MONTH, monthStartDate.getActualMaximum(Calendar.DAY_OF_MONTH));
                            startDate = dateFormat.parse(dateFormat.format(monthStartDate.getTime()));
                        }

                        // Every row of the latest quotation date gets the same effect and expiry
                        // dates.
                        msg = batchSaveExchangeRate(result, datasource, exratetable, startDate, expirationDate, currPairList);
                    } else {
                        sendMessage(map, msg);
                        return;
                    }
                    break;
                default:
                    break;
            }
            sendMessage(map, msg);
        } catch (KDException e) {
            // Code "200" comes from checkAndFormatResult when the reply reports that code.
            // Removing notifyType from the job's map makes the notice go out with no channel set,
            // and the exception message becomes the notice text.
            if ("200".equals(e.getErrorCode().getCode())) {
                map.remove("notifyType");
            }
            logger.error("ExrateSyncTask error", e);
            sendMessage(map, e.getMessage());
        } catch (Exception e) {
            // Any other failure, such as a bad date string or a zero rate, is reported with a
            // fixed generic text instead of the exception message.
            logger.error("ExrateSyncTask error", e);
            String msg = ResManager.loadKDString("失败。原因：汇率同步配置信息错误或数据异常。", "ExrateSyncTask_006", "bos-i18nbd-formplugin");
            sendMessage(map, msg);
        }
    }

    /**
     * notifyuser is parsed as a long through toString, so it must be present and numeric. The
     * notice text is the map's msg prefix with msg appended when that is non-empty, and the title
     * wraps the table name taken from name.
     */
    public static void sendMessage(Map<String, Object> map, String msg) {
        String notifyType = (String) map.get("notifyType");
        Object notifyuser = map.get("notifyuser");
        Long msgreceiver = Long.valueOf(notifyuser.toString());
        String msgContent = (String) map.get("msg");
        String tableName = (String) map.get("name");
        if (StringUtils.isNotEmpty(msg)) {
            msgContent = msgContent + msg;
        }
        logger.info("ExrateSyncTask.sendMessage: sendMsg = " + msgContent + ",msgreceiver = " + msgreceiver +
                ",notifyType = " + notifyType + ",notifyuser = " + notifyuser + ",tableName = " + tableName);
        String name = String.format(ResManager.loadKDString("自动获取外部汇率任务(%s)", "SyncPlanUtil_2", "bos-i18nbd-formplugin"), tableName);
        sendMessage(msgContent, Collections.singletonList(msgreceiver), notifyType, name);
    }

    /**
     * 校验并格式化返回结果
     *
     * @param response 返回结果
     * @return 成功返回结果数组
     * @throws JsonProcessingException 异常
     */
    public List<Map<String, Object>> checkAndFormatResult(String response) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode resultObj = objectMapper.readValue(response, JsonNode.class);
        String msg;
        // There are three outcomes. A true status with a data field anywhere in the tree
        // (findValue searches nested nodes) returns that array as maps, and a false status throws
        // with code "200" or ExrateSyncTask_002. Anything else, such as a true status without
        // data, falls through to ExrateSyncTask_001.
        if (resultObj != null && resultObj.get("status").asBoolean() && resultObj.findValue("data") != null) {
            List<Map<String, Object>> data = (List<Map<String, Object>>)
                    SerializationUtils.fromJsonString(resultObj.findValue("data").toString(), List.class);
            return data;
        } else if (resultObj != null && !resultObj.get("status").asBoolean()) {
            // Code "200" keeps the remote message unchanged, so execute can recognise it and drop
            // the notify channel.
            if ("200".equals(resultObj.get("errorCode").asText())) {
                throw new KDException(new ErrorCode("200", resultObj.get("message").asText()));
            } else {
                // 数据状态异常
                msg = String.format(ResManager.loadKDString("数据状态异常，%s", "ExrateSyncTask_002", "bos-i18nbd-formplugin"),
                        resultObj.get("message").asText());
                throw new KDException(new ErrorCode("ExrateSyncTask_002", msg));
            }
        } else {
            // 未获得有效数据
            msg = ResManager.loadKDString("数据异常。", "ExrateSyncTask_001", "bos-i18nbd-formplugin");
        }
        throw new KDException(new ErrorCode("ExrateSyncTask_001", msg));
    }

    /**
     * 批量保存汇率
     *
     * @param lists             汇率数据
     * @param datasource        数据来源
     * @param exratetable       汇率表
     * @param effectdate        生效日期
     * @param expirationDate    失效日期
     * @param currPairList      货币对
     * @return 拼接提示信息
     */
    public String batchSaveExchangeRate(List<Map<String, Object>> lists, String datasource, String exratetable, Date effectdate, Date expirationDate, List<String> currPairList) {
        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        // count tallies the rows skipped for any reason: a pair that is not configured, a currency
        // that is missing or disabled, or a stored record that already covers the period.
        int count = 0;
        // 保存新数据
        for (Map<String, Object> map : lists) {
            ORM orm = ORM.create();
            DynamicObject exrateObj = orm.newDynamicObject("bd_exrate_tree");
            String sourceCurCode = (String) map.get("originalCur");
            String targetCurCode = (String) map.get("targetCur");
            // 外部货币间所配的货币对进行同步
            if (currPairList != null && !currPairList.contains(sourceCurCode + "/" + targetCurCode)) {
                count++;
                continue;
            }
            BigDecimal directRate = (BigDecimal) map.get("rate");
            // Both currencies must exist by number and be enabled; a missing one skips only this
            // row and logs it.
            DynamicObject sourceCur = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id",
                    new QFilter("number", "=", sourceCurCode).and("enable", "=", "1").toArray());
            DynamicObject targetCur = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id",
                    new QFilter("number", "=", targetCurCode).and("enable", "=", "1").toArray());
            // 原币和目标币存在并启用
            if (sourceCur == null || targetCur == null) {
                String msg = String.format(ResManager.loadKDString("原币%1$s或目标币%2$s不存在或被禁用。", "ExrateSyncTask_003", "bos-i18nbd-formplugin"),
                        sourceCurCode, targetCurCode);
                logger.info(msg);
                count++;
                continue;
            }
            // 获取汇率表
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_exratetable", "id,number,expirydate",
                    new QFilter[]{new QFilter("number", "=", exratetable)});
            Boolean expiry = (Boolean) dynamicObject.get("expirydate");

            // 创建汇率主体
            exrateObj.set("exctable", dynamicObject);
            exrateObj.set("orgcur", sourceCur);
            exrateObj.set("cur", targetCur);
            exrateObj.set("excval", directRate);
            // The indirect rate is the reciprocal to 10 decimals, rounded half up: a direct rate
            // of 7.1 gives 0.1408450704. A zero rate throws ArithmeticException, which ends the
            // run in execute's generic handler before the save, so no row of this call is stored.
            exrateObj.set("indirectexrate", BigDecimal.ONE.divide(directRate, 10, BigDecimal.ROUND_HALF_UP));
            exrateObj.set("effectdate", effectdate);
            exrateObj.set("datasource", datasource);

            // 判断重复数据，过滤条件（原币+目标币+汇率表+生效日期）,考虑有效期间
            // 总体原则为任意新增数据的有效期间与存量数据有效期间重叠，则不进行同步
            QFilter qFilter = new QFilter("orgcur", "=", ((DynamicObject) exrateObj.get("orgcur")).getPkValue());
            qFilter.and("cur", "=", ((DynamicObject) exrateObj.get("cur")).getPkValue());
            qFilter.and("exctable", "=", ((DynamicObject) exrateObj.get("exctable")).getPkValue());
            // 该汇率仅限当月有效
            if (expiry != null && expiry) {
                exrateObj.set("expirydate", expirationDate);
                // 有效期间重叠,分为尾部重叠和头部重叠; the first filter also takes a stored period
                // that starts before the new one and ends after it
                QFilter qFilter1 = new QFilter("expirydate", ">=", effectdate).
                        and("effectdate", "<=", expirationDate);
                QFilter qFilter2 = new QFilter("effectdate", ">=", effectdate).
                        and("effectdate", "<=", expirationDate);
                qFilter.and(qFilter1.or(qFilter2));
            }
            // 该汇率可跨月使用
            else {
                // For a table without a month limit, only a stored record with exactly the same
                // effect date counts, which is why every effect date is a midnight value.
                qFilter.and("effectdate", "=", exrateObj.get("effectdate"));
            }

            // Matches are checked only against saved records; rows of this same call are saved
            // after the loop, so they are not compared with each other.
            DynamicObject[] load = BusinessDataServiceHelper.load("bd_exrate_tree", "id", qFilter.toArray());
            if (load != null && load.length != 0) {
                count++;
                continue;
            }
            exrateObj.set("enable", "1");
            exrateObj.set("status", "C");
            exrateObj.set("createtime", new Date());
            dynamicObjectList.add(exrateObj);
        }
        // 保存
        if (!dynamicObjectList.isEmpty()) {
            // All queued rows go through one save operation. On failure the counts come from
            // getSuccessPkIds: 10 fetched, 3 skipped, 7 queued and 5 saved report 2 failed.
            OperationResult result = OperationServiceHelper.executeOperate("save", "bd_exrate_tree", dynamicObjectList.toArray(new DynamicObject[0]),
                    null);
            logger.info("汇率同步任务保存结果" + result.getMessage());
            if (!result.isSuccess()) {
                int successCount = result.getSuccessPkIds().size();
                return String.format(ResManager.loadKDString("失败。获取%1$s条数据，成功保存%2$s条数据，跳过%3$s条数据，失败%4$s条数据。",
                        "ExrateSyncTask_008", "bos-i18nbd-formplugin"),
                        lists.size(), successCount, count, dynamicObjectList.size() - successCount);
            }
        }
        // Reached on success or when nothing was queued; in the latter case 0 rows are reported as
        // saved and the skipped count covers every row.
        return String.format(ResManager.loadKDString("成功。获取%1$s条数据，成功保存%2$s条数据，跳过%3$s条数据。",
                "ExrateSyncTask_004", "bos-i18nbd-formplugin"),
                lists.size(), dynamicObjectList.size(), count);
    }

    /**
     * 消息中心发送
     *
     * @param msgContent      消息内容
     * @param userIds         收件人
     * @param channels        推送渠道
     * @param name            任务名称
     */
    public static void sendMessage(String msgContent, List<Long> userIds, String channels, String name) {

        // The title and the tag both carry the task name, and the channel is set only when one is
        // given, so a removed notifyType leaves it unset.
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        messageInfo.setContent(msgContent);
        messageInfo.setUserIds(userIds);
        messageInfo.setTitle(name);
        messageInfo.setTag(name);
        if (StringUtils.isNotEmpty(channels)) {
            messageInfo.setNotifyType(channels);
        }
        // 执行发送操作
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }
}
