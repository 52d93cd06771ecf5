package com.calvitro.engine.control.autoclass;

/**
 * Describes the property setter / getter methods of the DataSourceType class.
 */
public interface DataSourceType {

  /**
   * This property defines the Type.
   */
  void setType(int type);

  /**
   * This property defines the Type.
   */
  public int getType();

  /**
   * This property defines the Class DispaleName.
   */
  void setDisplayName(java.lang.String displayName);

  /**
   * This property defines the DisplayName.
   */
  public String getDisplayName();
  /**
   * This property defines the Active state.
   */
  void setActive(boolean active);

  /**
   * This property defines the Active state.
   */
  public boolean getActive();

  /**
   * This property defines the Service description.
   * 
   * sourceDesc 的关联, 测试项目用,不是实际字段
   */
  void setdesignSourceDesc(java.lang.String designSourceDesc);

  /**
   * This property defines the Service description.
   * 
   * sourceDesc 的关联, 测试项目用,不是实际字段
   */
  public String getdesignSourceDesc();

  /**
   * This property defines the VisibleSQL.
   * 
   * 控制TAB页对页面的显示
   */
  void setVisibleSQL(boolean visibleSQL);

  /**
   * This property defines the VisibleSQL.
   * 
   * 控制TAB页对页面的显示
   */
  public boolean getVisibleSQL();
  /**
   * This property defines the Path.
   * 
   * Path sql的SQL语句
   */
  void setPath(java.lang.String path);

  /**
   * This property defines the Path.
   * 
   * Path sql的SQL语句
   */
  public String getPath();

  /**
   * This property defines the UseDataBase.
   */
  void setUseDataBase(java.lang.String useDataBase);

  /**
   * This property defines the UseDataBase.
   * 
   * UseDataBase sql使用数据库
   */
  public String getUseDataBase();
  /**
   * This property defines the multiple MastSource.<br>
   * 
   * This is the collection of: <br>
   * MastSourceType
   */
  void setMastSource(MastSourceType mastSource);

  /**
   * This property defines the multiple MastSource.<br>
   * Get MastSource by index
   * 
   * @param index
   *          index of {@link #setMastSource).
   * @return MastSource finded by given key returned to the user.
   */
  public MastSourceType getMastSource(
      int index);

  /**
   * This property defines the multiple MastSource.<br>
   * Delete MastSource by index
   * 
   * @param index
   *          name of {@link #setMastSource).
   * @return boolean  true|false,delete .
   */
  public boolean removeMastSource(int index);

  /**
   * This property defines the ParentSourceName Name.
   */
  void setParentSourceName(java.lang.String parentSourceName);

  /**
   * This property defines the ParentSourceName.
   * 
   * ParentSourceName 父数据源.
   */
  public String getParentSourceName();

  /**
   * This property defines the SourceName Name.
   */
  void setSourceName(java.lang.String sourceName);

  /**
   * This property defines the SourceName.
   * 
   * SourceName .
   */
  public String getSourceName();

  /**
   * This property defines the SourceInstanceName Name.
   */
  void setSourceInstanceName(java.lang.String sourceInstanceName);

  /**
   * This property defines the SourceInstanceName.
   * 
   * SourceInstanceName  实体名称( 实体类 , 数据源名称 ).
   */
  public String getSourceInstanceName();

  /**
   * This property defines the ExpandClass Name.
   */
  void setExpandClass(java.lang.String expandClass);

  /**
   * This property defines the ExpandClass.
   * 
   * ExpandClass  反射的对应的名称文件 名称.
   */
  public String getExpandClass();

  /**
   * This property defines the DataParams.
   */
  void setDataParams(DataParamsType dataParams);

  /**
   * This property defines the DataParams.
   * 
   * DataParams  传入的参数
   */
  public DataParamsType getDataParams(
      int index);

  /**
   * Delete DataParam by index
   * 
   * @param index
   *          name of {@link #setDataParams).
   * @return boolean  true|false,delete .
   */
  public boolean removeDataParams(int index);
  /**
   * This property defines the sourceDesc.
   */
  void setsourceDesc(java.lang.String sourceDesc);

  /**
   * This property defines the sourceDesc.
   * 
   * sourceDesc 源描述.
   */
  public String getsourceDesc();
  /**
   * This property defines the multiple DataParams.<br>
   * Get the number of DataParams Elements.
   * 
   * @return int {@value}, the number of DataParams Elements.
   */
  public int get_$DataParamsCount();

  /**
   * This property defines the multiple DataParams.<br>
   * Get all the DataParams Elements.
   * 
   * @return HashMap all the DataParams Elements.
   */
  public java.util.HashMap get_$AllDataParams();
  /**
   * This property defines the multiple MastSource.<br>
   * Get the number of MastSource Elements.
   * 
   * @return int {@value}, the number of MastSource Elements.
   */
  public int get_$MastSourceCount();

  /**
   * This property defines the multiple MastSource.<br>
   * Get all the MastSource Elements.
   * 
   * @return HashMap all the MastSource Elements.
   */
  public java.util.HashMap get_$AllMastSource();

}
