/*
 * Builds the administrative-division tree shown beside a list, and loads nodes lazily whenever a
 * node asks for its children. The first expand, under a fixed root id, loads countries. For
 * country 1000001 it also attaches that country's top divisions. It writes the country id list,
 * and in some cases the full country tree, to the page cache. Later expands, clicks and searches
 * depend on those cached entries, so the root must load before any of them. Search walks through
 * matches one per Enter press, keeping its text, matches and position in page-cache keys scoped by
 * page id. Clicking a node reapplies the list's filter and refreshes the bill list.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bd.assistant.plugin.util.BaseDataUtils;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

public class AdminDivisionTreeListView extends AbstractTreeListView
    implements TreeNodeQueryListener, TreeNodeClickListener {
  /**
   * The three %s keys are formatted with the page id, so each open page keeps its own search
   * state.
   */
  private static final String LAST_SEARCH_KEY_WORLD_CACHE_KEY = "%s_oldSearchText";
  private static final String MATCH_NODES_CACHE_KEY = "%s_matchNodes";
  private static final String SHOW_INDEX_CACHE_KEY = "%s_searchIndex";
  private static final String COUNTRY_TREE_NODE_CACHE_ALL = "allCountryTreeData";
  private static final String COUNTRY_TREE_NODE_CACHE_ID = "countryTreeData";
  /**
   * A parentid of "0" in the loaded data marks a top-level record, which changeMapToTreeNode
   * re-parents under the synthetic root id.
   */
  private static final String ROOTID = "0";
  private static final String CHINA_ID = "1000001";
  private static final String BOS_BD_FORMPLUGIN = "bos-i18nbd-formplugin";

  private ListViewPluginProxy pluginProxy;

  /**
   * Registers this object with the plugin proxy and as the tree's child-query listener, so
   * queryTreeNodeChildren(TreeNodeEvent) is called on expand.
   */
  public void initialize(IListView view, TreeView tv) {
    super.initialize(view, tv);
    this.pluginProxy =
        (ListViewPluginProxy)view.getService(FormViewPluginProxy.class);
    this.pluginProxy.setTreeListView(this);
    tv.addTreeNodeQueryListener(this);
    FilterContainer filterContainer =
        this.view.getControl("filtercontainerap");
    filterContainer.setTitle(
        new LocaleString(
            ResManager.loadKDString(
                "行政区划", "AdminDivisionTreeListView_0", BOS_BD_FORMPLUGIN)));
  }

  public void refresh() {
    TreeNode rootNode = this.createRootNode();
    String focusNodeId = this.treeview.getTreeState().getFocusNodeId();
    List<String> selectedNodeId = this.treeview.getTreeState().getSelectedNodeId();
    // The root is rebuilt only when nothing is focused or selected, so an existing tree state
    // survives a refresh.
    if (!StringUtils.isNotBlank(focusNodeId) && selectedNodeId.isEmpty()) {
      this.treeModel.setRoot(rootNode);
      this.treeview.addNode(rootNode);
      this.treeview.focusNode(rootNode);
    }
  }

  public void refreshTreeView() {
    this.refresh();
  }

  /**
   * The fixed id is matched in changeMapToTreeNode and queryTreeNodeChildren. The empty parentid
   * is what makes treeNodeClick and queryTreeNodeChildren treat this node as top level.
   */
  private TreeNode createRootNode() {
    TreeNode rootNode = new TreeNode();
    rootNode.setId("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
    rootNode.setText(
        ResManager.loadKDString("行政区划", "AdminDivisionTreeListView_0", BOS_BD_FORMPLUGIN));
    rootNode.setParentid("");
    rootNode.setIsOpened(true);
    rootNode.setChildren(new ArrayList(0));
    return rootNode;
  }

  /**
   * Returns null for an empty map. Only an isleaf value of exactly "false" gets an empty child
   * list; any other value, including null, leaves children unset.
   */
  private TreeNode changeMapToTreeNode(Map<String, String> map) {
    if (map.isEmpty()) {
      return null;
    } else {
      TreeNode node = new TreeNode();
      node.setId(map.get("id"));
      node.setText(map.get("name"));
      String parentId = map.get("parentid");
      if (ROOTID.equals(parentId)) {
        parentId = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
      }

      node.setParentid(parentId);
      String isleaf = map.get("isleaf");
      if ("false".equals(isleaf)) {
        node.setChildren(new ArrayList());
      }

      return node;
    }
  }

  /**
   * The root's children come from forceOnRootNode, and any other node's children come from
   * forceOnCountryNode. Only the root path fills provinceNodes.
   */
  public void queryTreeNodeChildren(String nodeId, String parentId) {
    List<TreeNode> nodes = new ArrayList(16);
    List<TreeNode> provinceNodes = new ArrayList();
    String countryId = this.getStringParam("countryId");
    if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(nodeId)) {
      this.forceOnRootNode(countryId, nodes, provinceNodes);
    } else {
      this.forceOnCountryNode(nodeId, nodes);
    }

    // Any already shown nodes with the same ids are deleted before the new ones are added.
    List<String> nodeIds = new ArrayList();
    nodes.forEach((item) -> nodeIds.add(item.getId()));
    this.treeview.deleteNodes(nodeIds);
    this.treeview.addNodes(nodes);
    // An empty parentId with results means the root itself was expanded. This is the point where a
    // preset countryId or provinceId from the show parameters gets focused.
    if ("".equals(parentId) && !nodes.isEmpty()) {
      this.forceOnSecondLevel(countryId, nodes, provinceNodes);
    }
  }

  /**
   * Requires the country id list that forceOnRootNode caches. For a country id it loads that
   * country's divisions; otherwise it loads the children of the division with that id.
   */
  private void forceOnCountryNode(String nodeId, List<TreeNode> nodes) {
    List adminDivisionTreeData;
    if (this.isCountry(nodeId)) {
      adminDivisionTreeData =
          BaseDataUtils.getAdminDivisionTreeDataByCountryidWithEnabled(nodeId);
      Iterator iterator = adminDivisionTreeData.iterator();

      while (iterator.hasNext()) {
        Map<String, String> map = (Map) iterator.next();
        nodes.add(this.changeMapToTreeNode(map));
      }
    } else {
      adminDivisionTreeData = BaseDataUtils.getAdminDivisionTreeDataWithEnabled(nodeId);
      Iterator iterator = adminDivisionTreeData.iterator();

      while (iterator.hasNext()) {
        Map<String, String> map = (Map) iterator.next();
        nodes.add(this.changeMapToTreeNode(map));
      }
    }
  }

  /**
   * With an "id" show parameter, only the country given by countryId is loaded. Without it, all
   * enabled countries are loaded and the whole list is also cached for search.
   */
  private void forceOnRootNode(
      String countryId, List<TreeNode> nodes, List<TreeNode> provinceNodes) {
    Object selectF7Id = this.getStringParam("id");
    List<Map<String, String>> countryTreeData;
    if (null != selectF7Id) {
      countryTreeData =
          BaseDataUtils.getCountryTreeDataByCountryIdWithEnabled(
              Collections.singletonList(Long.valueOf(countryId)));
    } else {
      countryTreeData = BaseDataUtils.getCountryTreeDataWithEnabled();
    }

    List<String> countryIdList = new ArrayList(16);
    Iterator iterator = countryTreeData.iterator();

    while (iterator.hasNext()) {
      Map<String, String> map = (Map) iterator.next();
      TreeNode treeNode = this.changeMapToTreeNode(map);
      if (treeNode == null) {
        continue;
      }

      nodes.add(treeNode);
      countryIdList.add(treeNode.getId());
    }

    // These divisions are built in advance and attached to the first node in the list, so
    // forceOnSecondLevel can find a preset province without another expand.
    if (CHINA_ID.equals(countryId)) {
      List<Map<String, String>> adminDivisionTreeData =
          BaseDataUtils.getAdminDivisionTreeDataByCountryidWithEnabled(countryId);

      Map map;
      for (iterator = adminDivisionTreeData.iterator();
          iterator.hasNext();
          provinceNodes.add(this.changeMapToTreeNode(map))) {
        map = (Map) iterator.next();
      }

      nodes.get(0).setChildren(provinceNodes);
    }

    IPageCache pageCache = this.view.getService(IPageCache.class);
    String countryIdListJson = JSON.toJSONString(countryIdList);
    // The id list is always stored. The full node list is stored only in the unfiltered case, and
    // getAllCountryTreeNodes reads that entry for search.
    pageCache.put(COUNTRY_TREE_NODE_CACHE_ID, countryIdListJson);
    if (null == selectF7Id) {
      pageCache.put(COUNTRY_TREE_NODE_CACHE_ALL, JSON.toJSONString(nodes));
    }
  }

  /**
   * With a countryId but no provinceId, it clicks and focuses the matching country node. With
   * both, it searches provinceNodes, which is only filled for country 1000001. It returns quietly
   * when no id matches, and otherwise expands 1000001 and focuses and clicks the province.
   */
  private void forceOnSecondLevel(
      String countryId, List<TreeNode> nodes, List<TreeNode> provinceNodes) {
    String provinceId = this.getStringParam("provinceId");
    TreeNode provinceNode;
    if (countryId != null && provinceId == null) {
      Iterator nodeIterator = nodes.iterator();

      while (nodeIterator.hasNext()) {
        TreeNode node = (TreeNode) nodeIterator.next();
        if (node.getId().equals(countryId)) {
          this.treeview.treeNodeClick(node.getParentid(), node.getId());
          this.treeview.focusNode(node);
        }
      }
    } else if (countryId != null) {
      Iterator provinceIterator = provinceNodes.iterator();

      do {
        if (!provinceIterator.hasNext()) {
          return;
        }

        provinceNode = (TreeNode) provinceIterator.next();
      } while (!provinceNode.getId().equals(provinceId));

      this.treeview.expand(CHINA_ID);
      this.treeview.focusNode(provinceNode);
      this.treeview.treeNodeClick(provinceNode.getParentid(), provinceNode.getId());
    }
  }

  /**
   * Returns the custom show parameter as a string, or null when it is absent.
   */
  private String getStringParam(String paramName) {
    FormShowParameter parameter = this.treeview.getView().getFormShowParameter();
    Object customParam = parameter.getCustomParam(paramName);
    return null == customParam ? null : customParam.toString();
  }

  /**
   * Matches nodeId against the cached JSON list of country ids written by forceOnRootNode.
   */
  private boolean isCountry(String nodeId) {
    IPageCache pageCache = this.view.getService(IPageCache.class);
    String countryIdListJson = pageCache.get(COUNTRY_TREE_NODE_CACHE_ID);
    List<String> countryIdList =
        JSON.parseObject(
            countryIdListJson, new TypeReference<List<String>>() {}, new Feature[0]);
    return countryIdList.contains(nodeId);
  }

  public void queryTreeNodeChildren(TreeNodeEvent nodeEvent) {
    String nodeId = (String)nodeEvent.getNodeId();
    this.queryTreeNodeChildren(nodeId, (String)nodeEvent.getParentNodeId());
  }

  public void treeNodeDoubleClick(TreeNodeEvent e) {}

  /**
   * For a top-level node (empty parent id), it applies a 1=1 filter only when the tree model has
   * no list filter. Both branches then clear the selection and refresh the list with the current
   * filter parameter.
   */
  public void treeNodeClick(TreeNodeEvent nodeEvent) {
    String nodeId = (String)nodeEvent.getNodeId();
    BillList billList = this.view.getControl("billlistap");
    FilterParameter fParameter = billList.getQueryFilterParameter();
    if ("".equals(nodeEvent.getParentNodeId())) {
      QFilter filter = new QFilter("1", "=", 1);
      QFilter liFilter = this.treeModel.getListFilter();
      if (liFilter == null) {
        fParameter.setFilter(filter);
      }

      billList.setQueryFilterParameter(fParameter);
      billList.setClearSelection(true);
      billList.refresh();
    } else {
      billList.setQueryFilterParameter(fParameter);
      billList.setClearSelection(true);
      billList.refresh();
    }
  }

  /**
   * The model is created on first use and bound to the page cache and the plugin proxy captured in
   * initialize.
   */
  public ITreeModel getTreeModel() {
    if (this.treeModel == null) {
      this.treeModel =
          new TreeListModel(
              this.view.getPageId(), this.view.getListModel().getDataEntityType());
      IPageCache pageCache = this.view.getService(IPageCache.class);
      ((TreeListModel)this.treeModel).setCache(pageCache);
      ((TreeListModel)this.treeModel).setPluginProxy(this.pluginProxy);
    }

    return this.treeModel;
  }

  /**
   * Empty text restores every cached country node, drops all search state and focuses the root. A
   * search with no match clears the tree and leaves it empty.
   */
  void search(SearchEnterEvent evt) {
    String currSearchText = evt.getText();
    if (StringUtils.isEmpty(currSearchText)) {
      this.deleteAllNodeFromTreeView();
      this.treeview.addNodes(this.getAllCountryTreeNodes());
      this.clearPageCache();
      this.focusToRootNode();
    } else {
      List<TreeNode> treeNodes = this.searchNodes(currSearchText);
      if (CollectionUtils.isEmpty(treeNodes)) {
        this.deleteAllNodeFromTreeView();
        return;
      }

      this.focusSearchNode(treeNodes);
    }
  }

  /**
   * Deletes only the nodes whose ids are in the cached country id list.
   */
  private void deleteAllNodeFromTreeView() {
    IPageCache pageCache = this.view.getService(IPageCache.class);
    List<String> nodeIds = JSON.parseArray(pageCache.get(COUNTRY_TREE_NODE_CACHE_ID), String.class);
    this.treeview.deleteNodes(nodeIds);
  }

  private void clearPageCache() {
    String pageId = this.view.getPageId();
    IPageCache pageCache = this.view.getService(IPageCache.class);
    String searchIndexCacheKey = String.format(SHOW_INDEX_CACHE_KEY, pageId);
    pageCache.remove(searchIndexCacheKey);
    String matchNodesCacheKey = String.format(MATCH_NODES_CACHE_KEY, pageId);
    pageCache.remove(matchNodesCacheKey);
    String lastSearchTextCacheKey = String.format(LAST_SEARCH_KEY_WORLD_CACHE_KEY, pageId);
    pageCache.remove(lastSearchTextCacheKey);
  }

  private void focusToRootNode() {
    TreeNode root = this.getTreeModel().getRoot();
    TreeView treeView = this.getTreeView();
    treeView.focusNode(root);
    treeView.treeNodeClick(root.getParentid(), root.getId());
  }

  /**
   * If the text matches the previous search, the cached matches are returned, so each Enter moves
   * to the next hit. New text rebuilds the tree from the cached country nodes under a fresh root,
   * stores the new matches and text, and resets the position.
   */
  private List<TreeNode> searchNodes(String currSearchText) {
    String pageId = this.view.getPageId();
    IPageCache pageCache = this.view.getService(IPageCache.class);
    String matchNodesCacheKey = String.format(MATCH_NODES_CACHE_KEY, pageId);
    String lastSearchTextCacheKey = String.format(LAST_SEARCH_KEY_WORLD_CACHE_KEY, pageId);
    String lastSearchText = pageCache.get(lastSearchTextCacheKey);
    if (!StringUtils.isBlank(lastSearchText) && lastSearchText.equals(currSearchText)) {
      return JSON.parseArray(pageCache.get(matchNodesCacheKey), TreeNode.class);
    } else {
      TreeNode rootNode = this.createRootNode();
      rootNode.addChildren(this.getAllCountryTreeNodes());
      List<TreeNode> treeNodes =
          rootNode.getTreeNodeListByText(new LinkedList(), currSearchText, 16);
      pageCache.put(matchNodesCacheKey, JSON.toJSONString(treeNodes));
      pageCache.put(lastSearchTextCacheKey, currSearchText);
      pageCache.remove(String.format(SHOW_INDEX_CACHE_KEY, pageId));
      return treeNodes;
    }
  }

  /**
   * The stored index is the next match to show. With 3 matches, presses show matches 0, 1 and 2.
   * The fourth press finds 3 - 1 < 3, removes the index and shows the "last item" tip, so the next
   * press starts again at 0.
   */
  private void focusSearchNode(List<TreeNode> treeNodes) {
    IPageCache pageCache = this.view.getService(IPageCache.class);
    this.deleteAllNodeFromTreeView();
    this.treeview.addNodes(treeNodes);
    String searchIndexCacheKey = String.format(SHOW_INDEX_CACHE_KEY, this.view.getPageId());
    String lastIndex = pageCache.get(searchIndexCacheKey);
    int index = StringUtils.isNotEmpty(lastIndex) ? Integer.parseInt(lastIndex) : 0;
    if (treeNodes.size() - 1 < index) {
      pageCache.remove(searchIndexCacheKey);
      this.view.showTipNotification(
          ResManager.loadKDString(
              "已检索至最后一项。", "AdminDivisionTreeListView_1", BOS_BD_FORMPLUGIN),
          2000);
    } else {
      TreeView treeView = this.getTreeView();
      TreeNode focusNode = treeNodes.get(index);
      String parentId = focusNode.getParentid();
      // The parent is shown first so the focused match is visible in the tree.
      treeView.showNode(parentId);
      treeView.focusNode(focusNode);
      treeView.treeNodeClick(parentId, focusNode.getId());
      ++index;
      pageCache.put(searchIndexCacheKey, String.valueOf(index));
    }
  }

  /**
   * Returns null when the unfiltered country list was never cached, which happens when the tree
   * was opened with an "id" parameter.
   */
  private List<TreeNode> getAllCountryTreeNodes() {
    IPageCache pageCache = this.view.getService(IPageCache.class);
    String allCountryTreeData = pageCache.get(COUNTRY_TREE_NODE_CACHE_ALL);
    return JSON.parseArray(allCountryTreeData, TreeNode.class);
  }
}
