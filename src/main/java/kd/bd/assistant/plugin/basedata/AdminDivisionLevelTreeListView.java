/*
 * Drives the tree beside the administrative-division list: a fixed root node whose children are
 * the enabled countries, a click handler that filters the bill list, and a keyword search over the
 * countries. Expanding the root loads the countries and stores them as JSON in the page cache.
 * Search and its empty-text reset later rebuild the tree from that cached copy, so the root must
 * have been expanded first. The page cache also holds the selected node id, the last search text,
 * its matches and a cursor that lets repeated Enter presses step through the matches.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.BaseDataUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

/**
 * 实现行政区划INNER树形结构
 *
 */
public class AdminDivisionLevelTreeListView extends AbstractTreeListView implements TreeNodeQueryListener, TreeNodeClickListener {

    /**
     * Id of the synthetic root. queryTreeNodeChildren compares against it to decide when to load
     * countries, and the root's empty parent id is what the root branches of treeNodeClick and
     * queryTreeNodeChildren test for.
     */
    private static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * Page-cache key holding the id of the last selected node. While it is absent, a root
     * expansion auto-clicks the first country.
     */
    private static final String TREE_TREE_SEL_ID = "adminDivisionLevelId";
    /**
     * 项目名
     */
    private static final String BOS_BD_FORMPLUGIN = "bos-i18nbd-formplugin";

    /**
     * 最近一次搜索内容,缓存
     */
    private static final String LAST_SEARCH_KEY_WORLD_CACHE_KEY = "%s_oldSearchText";
    /**
     * 所有匹配的结果,缓存
     */
    private static final String MATCH_NODES_CACHE_KEY = "%s_matchNodes";

    /**
     * Page-cache key for the JSON list of country nodes from the latest root expansion. Search
     * reuses it, and the next expansion compares against it to find removed countries.
     */
    private static final String COUNTRY_TREE_NODE_CACHE_ALL = "allCountryTreeData";
    /**
     * 上次检索的下标,缓存
     */
    private static final String SHOW_INDEX_CACHE_KEY = "%s_searchIndex";

    /**
     * 初始化树形结构
     * @param view
     * @param treeView
     */
    @Override
    public void initialize(IListView view, TreeView treeView) {
        // Registering this object as both query and click listener sends node expansion to
        // queryTreeNodeChildren and node clicks to treeNodeClick.
        super.initialize(view, treeView);
        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeClickListener(this);
    }
    /**
     * 刷新树形结构
     */
    public void refresh() {
        TreeNode rootNode = new TreeNode();
        rootNode.setId(ROOT_NODE_ID);
        rootNode.setText(ResManager.loadKDString("国家地区", "AdminDivisionLevelTreeListView_0", BOS_BD_FORMPLUGIN));
        rootNode.setParentid("");
        rootNode.setIsOpened(true);
        // The root starts with no children; its countries arrive through queryTreeNodeChildren
        // when it is expanded.
        rootNode.setChildren(Collections.emptyList());
        // treeModel is built lazily by getTreeModel, so the root is only registered in a model
        // that already exists.
        if(null != treeModel) {
            this.treeModel.setRoot(rootNode);
        }
        treeview.addNode(rootNode);
    }

    public void refreshTreeView() {
        refresh();
    }

    /**
     * 创建最顶级节点"国家地区"
     *
     * @return 一级节点
     */
    private TreeNode createRootNode() {
        // 构建根节点
        TreeNode rootNode = new TreeNode();
        rootNode.setId(ROOT_NODE_ID);
        rootNode.setText(ResManager.loadKDString("国家地区", "AdminDivisionLevelTreeListView_0", BOS_BD_FORMPLUGIN));
        rootNode.setParentid("");
        rootNode.setIsOpened(true);
        // Unlike refresh, which uses an immutable empty list, this root gets an ArrayList; search
        // and searchNodes call addChildren on the returned node straight away.
        rootNode.setChildren(new ArrayList<>(0));
        return rootNode;
    }

    /**
     * 将节点数据转换为树节点
     *
     * @param map
     */
    private TreeNode changeMapToTreeNode(Map<String, String> map) {
        // An empty map yields null, and the caller skips that entry.
        if(map.isEmpty()){
            return null;
        }
        TreeNode node = new TreeNode();
        node.setId(map.get("id"));
        node.setText(map.get("name"));
        node.setParentid(map.get("parentid"));
        String isleaf = map.get("isleaf");
        // Only an explicit "false" gives the node a child list, marking it expandable. Any other
        // value, including a missing key, leaves children unset.
        if("false".equals(isleaf)) {
            node.setChildren(new ArrayList<TreeNode>());
        }
        return node;
    }


    /**
     * 树形结构展开和点击同一响应方法实现
     *
     * @param nodeId
     * @param parentId
     */
    public void queryTreeNodeChildren(String nodeId, String parentId) {
        List<TreeNode> nodes = new ArrayList<>();
        List<String> deleteNodes = new ArrayList<>();
        // Only the root loads data. For any other node the list stays empty, so adding it to the
        // view changes nothing.
        if (ROOT_NODE_ID.equals(nodeId)) {
            // 缓存所有国家节点
            List<Map<String, String>> countryTreeData = BaseDataUtils.getCountryTreeDataWithEnabled();
            for (Map<String, String> map : countryTreeData) {
                TreeNode treeNode = changeMapToTreeNode(map);
                if (treeNode == null) {
                    continue;
                }
                // Children are cleared so every country shows as a leaf, whatever its isleaf flag
                // said.
                treeNode.setChildren(null);
                nodes.add(treeNode);
            }
            IPageCache pageCache = view.getService(IPageCache.class);
            String cachedTree = pageCache.get(COUNTRY_TREE_NODE_CACHE_ALL);
            if(StringUtils.isNotBlank(cachedTree)) {
                List<TreeNode> oldNodes = JSON.parseObject(cachedTree, new TypeReference<ArrayList<TreeNode>>() {}
                    , new Feature[0]);
                // Ids in the previous snapshot that are absent now are removed from the view. For
                // example, cached A, B, C against fresh A, C gives deleteNodes [B].
                Set<String> currentIds = nodes.stream().map(TreeNode::getId).collect(Collectors.toSet());
                deleteNodes = oldNodes.stream().map(TreeNode::getId)
                        .filter(i -> !currentIds.contains(i))
                        .collect(Collectors.toList());
            }
            // The fresh list replaces the snapshot. The search cursor is dropped so the next
            // search step starts again from the first match.
            pageCache.put(COUNTRY_TREE_NODE_CACHE_ALL, JSON.toJSONString(nodes));
            String searchIndexCacheKey = String.format(SHOW_INDEX_CACHE_KEY, view.getPageId());
            pageCache.remove(searchIndexCacheKey);
        }
        treeview.addNodes(nodes);
        if(!deleteNodes.isEmpty()) {
            treeview.deleteNodes(deleteNodes);
        }
        // An empty parent id marks an expansion of the root itself.
        if(("").equals(parentId)){
            Boolean isClickRoot=Boolean.FALSE;
            IPageCache pageCache = view.getService(IPageCache.class);
            // 获取树节点上次选中的结点的id
            String adminDivisionLevelId = pageCache.get(TREE_TREE_SEL_ID);
            // The first country is clicked and focused only when no selection has been cached yet;
            // that click also filters the list to it. Later expansions do not click, but the
            // cached id is still reset to the first country below.
            if(adminDivisionLevelId==null){
                isClickRoot = Boolean.TRUE;
            }
            if (isClickRoot && !nodes.isEmpty()) {
                treeview.treeNodeClick(nodes.get(0).getParentid(), nodes.get(0).getId());
                treeview.focusNode(nodes.get(0));
            }
            if (!nodes.isEmpty()) {
                pageCache.put(TREE_TREE_SEL_ID, nodes.get(0).getId());
            }
        }
    }

    public void queryTreeNodeChildren(TreeNodeEvent nodeEvent) {
        String nodeId = (String) nodeEvent.getNodeId();
        queryTreeNodeChildren(nodeId, (String) nodeEvent.getParentNodeId());
    }

    /**
     * 缓存选中节点的Id并按节点刷新列表
     *
     * @param nodeEvent
     */
    public void treeNodeClick(TreeNodeEvent nodeEvent) {
        // The clicked id is cached first, so a later root expansion sees that a selection exists
        // and skips its auto-click.
        String nodeId = (String) nodeEvent.getNodeId();
        IPageCache pageCache = view.getService(IPageCache.class);
        pageCache.put(TREE_TREE_SEL_ID, nodeId);
        treeModel = this.getTreeModel();
        QFilter liFilter = treeModel.getListFilter();
        // 构建列表过滤参数
        FilterParameter fParameter = new FilterParameter();

        // A root click shows every record with status C. A country click filters on that country's
        // id, which must be a numeric string because Long.valueOf throws otherwise. In both
        // branches the filter is applied only when the tree model has no list filter; otherwise
        // fParameter is passed on empty.
        if (("").equals(nodeEvent.getParentNodeId())) {
            QFilter filter = new QFilter("status", "=", "C");
            if (liFilter == null) {
                fParameter.setFilter(filter);
            }

        } else {
            QFilter filter = new QFilter("country", "=", Long.valueOf(nodeId));
            if (liFilter == null) {
                fParameter.setFilter(filter);
            }
        }
        // The bill list's selection is cleared before reloading, so no row picked under the
        // previous filter stays selected.
        BillList billList = view.getControl("billlistap");
        billList.setQueryFilterParameter(fParameter);
        // 清空列表选中的数据行
        billList.setClearSelection(true);
        // 刷新列表数据
        billList.refresh();
    }


    public ITreeModel getTreeModel() {
        // The model is created on first use from the page id and the list's entity type, with the
        // page cache attached. Later calls return the same instance.
        if (treeModel == null) {
            this.treeModel = new TreeListModel(this.view.getPageId(), this.view.getListModel().getDataEntityType());
            IPageCache pageCache = this.view.getService(IPageCache.class);
            ((TreeListModel)this.treeModel).setCache(pageCache);
        }
        return this.treeModel;
    }

    /**
     * 调用查询接口进行检索执行
     *
     * @param evt 在TreeView中按Enter键执行调用的方法
     */
    public void search(SearchEnterEvent evt) {
        String currSearchText = evt.getText();
        // The tree is rebuilt from scratch on every Enter, as the root plus either all cached
        // countries or only the matches.
        treeview.deleteAllNodes();
        // 不输入直接检索 则直接展示所有数据
        if(StringUtils.isEmpty(currSearchText)){
            TreeNode rootNode = createRootNode();
            rootNode.addChildren(getAllCountryTreeNodes());
            treeview.addNode(rootNode);
            // 清空缓存
            clearPageCache();
            // Clicking the root after the reset also refreshes the list to the status C filter
            // used for root clicks.
            focusToRootNode();
            return;
        }
        List<TreeNode> treeNodes = searchNodes(currSearchText);

        TreeNode rootNode = createRootNode();
       rootNode.addChildren(treeNodes);
        treeview.addNode(rootNode);
        // With no matches the tree shows only the root and nothing is focused. This check matters
        // because focusSearchNode indexes into the list.
        if(!treeNodes.isEmpty()) {
            focusSearchNode(treeNodes);
        }
    }
    /**
     * 检索节点
     *
     * @param currSearchText 当前检索的内容
     * @return 匹配的节点
     */
    private List<TreeNode> searchNodes(String currSearchText){
        String pageId = view.getPageId();
        IPageCache pageCache = view.getService(IPageCache.class);
        String matchNodesCacheKey = String.format(MATCH_NODES_CACHE_KEY, pageId);
        String lastSearchTextCacheKey = String.format(LAST_SEARCH_KEY_WORLD_CACHE_KEY, pageId);
        // Keys are suffixed per page. For example, page id P123 gives P123_oldSearchText and
        // P123_matchNodes.
        String lastSearchText = pageCache.get(lastSearchTextCacheKey);
        // 检索内容变化时重新检索
        if (!currSearchText.equals(lastSearchText)) {

            TreeNode rootNode = createRootNode();
            rootNode.addChildren(getAllCountryTreeNodes());

            // Matching runs over the cached countries attached under a fresh root. The matches and
            // the text are then cached, so the same text next time skips rematching.
            List<TreeNode> treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), currSearchText,  16);
            pageCache.put(matchNodesCacheKey, JSON.toJSONString(treeNodes));
            pageCache.put(lastSearchTextCacheKey, currSearchText);
            // 删除检索下标
            pageCache.remove(String.format(SHOW_INDEX_CACHE_KEY, pageId));
            return treeNodes;
        } else {
            // 上次输入的和这次一样 则从list<TreeNode> 缓存中取出数据
            return JSON.parseArray(pageCache.get(matchNodesCacheKey),TreeNode.class);
        }

    }
    /**
     * 从缓存中获取所有国家和地区节点
     *
     * @return 所有国家和地区节点
     */
    private List<TreeNode> getAllCountryTreeNodes() {
        IPageCache pageCache = this.view.getService(IPageCache.class);
        String allTreeData = pageCache.get(COUNTRY_TREE_NODE_CACHE_ALL);
        // This depends on queryTreeNodeChildren having stored the snapshot during a root
        // expansion; nothing here reloads the countries.
        return JSON.parseArray(allTreeData, TreeNode.class);
    }
    /**
     * 定位到根节点
     */
    private void focusToRootNode() {
        // This uses the model's root set by refresh, not the node just rebuilt by search. Clicking
        // it runs treeNodeClick's root branch.
        TreeNode root = getTreeModel().getRoot();
        TreeView treeView = getTreeView();
        treeView.focusNode(root);
        treeView.treeNodeClick(root.getParentid(), root.getId());
    }

    /**
     * 依次定位到下一个检索结果
     *
     * @param treeNodes 最新检索的结果
     */
    private void focusSearchNode(List<TreeNode> treeNodes){
        IPageCache pageCache = view.getService(IPageCache.class);
        TreeView treeView = getTreeView();
        String searchIndexCacheKey = String.format(SHOW_INDEX_CACHE_KEY, view.getPageId());
        String lastIndex = pageCache.get(searchIndexCacheKey);
        // The cursor is the index of the next match to show, defaulting to 0. With three matches,
        // successive Enters on the same text focus matches 0, 1 and 2 and store 1, 2 and 3. The
        // fourth Enter sees 3 > 2, removes the cursor, refocuses the last match and shows the end
        // tip, and the fifth starts again at 0.
        int index = StringUtils.isNotEmpty(lastIndex) ? Integer.parseInt(lastIndex) : 0;
        if (treeNodes.size() - 1 < index) {
            // 删除下标,重新开始
            pageCache.remove(searchIndexCacheKey);
            TreeNode focusNode = treeNodes.get(treeNodes.size() - 1);
            treeView.focusNode(focusNode);
            view.showTipNotification(ResManager.loadKDString("已检索至最后一项。", "AdminDivisionLevelTreeListView_1", BOS_BD_FORMPLUGIN), 2000);
        }else {
            // 定位到搜索结果所在的父节点,高亮目标节点
            TreeNode focusNode = treeNodes.get(index);
            String parentId = focusNode.getParentid();
            treeView.showNode(parentId);
            treeView.focusNode(focusNode);
            // 触发节点点击,刷新列表
            treeView.treeNodeClick(parentId, focusNode.getId());
            index++;
            pageCache.put(searchIndexCacheKey, String.valueOf(index));
        }

    }
    /**
     * 清空上次检索缓存
     */
    private void clearPageCache() {
        // The cursor, match list and last text are removed together, so the next non-empty search
        // always rematches instead of reusing old results.
        String pageId = view.getPageId();
        IPageCache pageCache = view.getService(IPageCache.class);
        // 删除下标,重新开始
        String searchIndexCacheKey = String.format(SHOW_INDEX_CACHE_KEY, pageId);
        pageCache.remove(searchIndexCacheKey);
        // 删除匹配结果
        String matchNodesCacheKey = String.format(MATCH_NODES_CACHE_KEY, pageId);
        pageCache.remove(matchNodesCacheKey);
        // 删除上次检索内容
        String lastSearchTextCacheKey = String.format(LAST_SEARCH_KEY_WORLD_CACHE_KEY, pageId);
        pageCache.remove(lastSearchTextCacheKey);
    }

}
