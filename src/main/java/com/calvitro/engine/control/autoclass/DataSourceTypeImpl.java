package com.calvitro.engine.control.autoclass;

/**
 * Concrete implementation of the DataSourceType element.
 */
public class DataSourceTypeImpl implements DataSourceType {

  /**
   * Indicates whether SourceName is selected or not, SourceName.
   */
  private java.lang.String SourceName;
  /**
   * Indicates whether SourceInstanceName is selected or not, SourceInstanceName
   * .
   */
  private java.lang.String SourceInstanceName;
  /**
   * Indicates whether ExpandClass is selected or not, ExpandClass.
   */
  private java.lang.String ExpandClass;

  /**
   * Indicates whether DisplayName is selected or not, DisplayName.
   */
  private java.lang.String DisplayName;

  /**
   * Type of the data source.
   */
  private int Type;

  /**
   * Indicates whether the data source is active.
   */
  private boolean Active;

  /**
   * Indicates whether ParentSourceName is selected or not, ParentSourceName.
   */
  private java.lang.String ParentSourceName;

  /**
   * Indicates whether VisibleSQL is selected or not.
   */
  private boolean VisibleSQL;
  /**
   * Indicates whether Path is selected or not, whether the Path.
   */
  private java.lang.String Path;
  /**
   * Database used by the SQL.
   */
  private java.lang.String UseDataBase;

  /**
   * Source description.
   */
  private java.lang.String SourceDesc;

  /**
   * Design source description.
   */
  private java.lang.String DesignSourceDesc;

  private int _$DataParamsCount = 0;
  private java.util.HashMap DataParams = new java.util.HashMap();;

  private int _$MastSourceCount = 0;
  private java.util.HashMap MastSource = new java.util.HashMap();;

  /**
   * Setter method for element {@link Type}.
   * 
   * @param Type
   *          {@link #setType)  parameter.
   */
  public void setType(int Type) {
    this.Type = Type;
  }

  /**
   * Getter method for element {@link Type}.
   * 
   * @return Type {@link #setType)returned to the user.
   */
  public int getType() {
    return Type;
  }

  /**
   * Setter method for element {@link DisplayName}.
   * 
   * @param DisplayName
   *          {@link #setDisplayName)  parameter.
   */
  public void setDisplayName(java.lang.String DisplayName) {
    this.DisplayName = DisplayName;
  }

  /**
   * Getter method for element {@link DisplayName}.
   * 
   * @return DisplayName {@link #setDisplayName)returned to the user.
   */
  public java.lang.String getDisplayName() {
    return DisplayName;
  }

  /**
   * Setter method for element {@link Active}.
   * 
   * @param Active
   *          {@link #setActive)  parameter.
   */
  public void setActive(boolean Active) {
    this.Active = Active;
  }

  /**
   * Getter method for element {@link Active}.
   * 
   * @return Active {@link #setActive)returned to the user.
   */
  public boolean getActive() {
    return Active;
  }

  /**
   * Setter method for element {@link DesignSourceDesc}.
   * 
   * @param DesignSourceDesc
   *          {@link #setdesignSourceDesc)  parameter.
   */
  public void setdesignSourceDesc(java.lang.String DesignSourceDesc) {
    this.DesignSourceDesc = DesignSourceDesc;
  }

  /**
   * Getter method for element {@link DesignSourceDesc}.
   * 
   * @return DesignSourceDesc {@link #setdesignSourceDesc)returned to the user.
   */
  public String getdesignSourceDesc() {
    return DesignSourceDesc;
  }

  /**
   * Setter method for element {@link VisibleSQL}.
   * 
   * 控制TAB页显示的隐藏
   * 
   * @param VisibleSQL
   *          {@link #setVisibleSQL)  parameter.
   */
  public void setVisibleSQL(boolean VisibleSQL) {
    this.VisibleSQL = VisibleSQL;
  }

  /**
   * Getter method for element {@link VisibleSQL}.
   * 
   * @return VisibleSQL {@link #setVisibleSQL)returned to the user.
   */
  public boolean getVisibleSQL() {
    return VisibleSQL;
  }

  /**
   * Setter method for element {@link Path}.
   * 
   * @param Path
   *          {@link #setPath)  parameter.
   */
  public void setPath(java.lang.String Path) {
    this.Path = Path;
  }

  /**
   * Getter method for element {@link Path}.
   * 
   * @return Path {@link #setPath)returned to the user.
   */
  public String getPath() {
    return Path;
  }

  /**
   * Setter method for element {@link UseDataBase}.
   * 
   * @param UseDataBase
   *          {@link #setUseDataBase)  parameter.
   */
  public void setUseDataBase(java.lang.String UseDataBase) {
    this.UseDataBase = UseDataBase;
  }

  /**
   * Getter method for element {@link UseDataBase}.
   * 
   * @return UseDataBase {@link #setUseDataBase)returned to the user.
   */
  public String getUseDataBase() {
    return UseDataBase;
  }

  /**
   * Setter method for element {@link MastSource}.
   * 
   * @param MastSource
   *          {@link #setMastSource)  parameter.
   */
  public void setMastSource(
      MastSourceType MastSource) {
    _$MastSourceCount++;
    this.MastSource.put(Integer.toString(_$MastSourceCount), MastSource);
  }

  /**
   * Getter method for element {@link MastSource}.
   * 
   * Get MastSource by index
   * 
   * @param Index
   *          index for {@link #setMastSource(MastSourceType) }.
   * @return MastSource finded by given Index | null.
   */
  public MastSourceType getMastSource(int Index) {
    if (Index > _$MastSourceCount || Index < 1) {
      return null;
    } else {
      return (MastSourceType) MastSource.get(Integer.toString(Index));
    }
  }

  /**
   * Deletes MastSource by given index.
   * 
   * @param Index
   *          index of {@link #getMastSource(int) }.
   * @return true | false.
   */
  public boolean removeMastSource(int Index) {
    if (Index > _$MastSourceCount || Index < 1) {
      return false;
    } else {
      MastSource.remove(Integer.toString(Index));
      MastSourceType MastSourceTypeClass = null;
      for (int nindex = Index + 1; nindex <= _$MastSourceCount; nindex++) {
        MastSourceTypeClass = (MastSourceType) MastSource.get(Integer
            .toString(nindex));
        MastSource.remove(Integer.toString(nindex));
        MastSource.put(Integer.toString(nindex - 1), MastSourceTypeClass);
      }
      _$MastSourceCount--;
      return true;
    }

  }

  /**
   * Setter method for element {@link ParentSourceName}.
   * 
   * @param ParentSourceName
   *          {@link #setParentSourceName)  parameter.
   */
  public void setParentSourceName(java.lang.String ParentSourceName) {
    this.ParentSourceName = ParentSourceName;
  }

  /**
   * Getter method for element {@link ParentSourceName}.
   * 
   * @return ParentSourceName {@link #setParentSourceName)returned to the user.
   */
  public String getParentSourceName() {
    return ParentSourceName;
  }

  /**
   * Setter method for element {@link SourceName}.
   * 
   * @param SourceName
   *          {@link #setSourceName)  parameter.
   */
  public void setSourceName(java.lang.String SourceName) {
    this.SourceName = SourceName;
  }

  /**
   * Getter method for element {@link SourceName}.
   * 
   * @return SourceName {@link #setSourceName)returned to the user.
   */
  public String getSourceName() {
    return SourceName;
  }

  /**
   * Setter method for element {@link SourceInstanceName}.
   * 
   * @param SourceInstanceName
   *          {@link #setSourceInstanceName)  parameter.
   */
  public void setSourceInstanceName(java.lang.String SourceInstanceName) {
    this.SourceInstanceName = SourceInstanceName;
  }

  /**
   * Getter method for element {@link SourceInstanceName}.
   * 
   * @return SourceInstanceName {@link #setSourceInstanceName)returned to the
   *         user.
   */
  public String getSourceInstanceName() {
    return SourceInstanceName;
  }

  /**
   * Setter method for element {@link ExpandClass}.
   * 
   * @param ExpandClass
   *          {@link #setExpandClass)  parameter.
   */
  public void setExpandClass(java.lang.String ExpandClass) {
    this.ExpandClass = ExpandClass;
  }

  /**
   * Getter method for element {@link ExpandClass}.
   * 
   * @return ExpandClass {@link #setExpandClass)returned to the user.
   */
  public String getExpandClass() {
    return ExpandClass;
  }

  /**
   * Setter method for element {@link DataParams}.
   * 
   * @param DataParams
   *          {@link #setDataParams)  parameter.
   */
  public void setDataParams(
      DataParamsType DataParams) {
    _$DataParamsCount++;
    this.DataParams.put(Integer.toString(_$DataParamsCount), DataParams);
  }

  /**
   * Getter method for element {@link DataParams}.
   * 
   * Get DataParams by index
   * 
   * @param Index
   *          index for {@link #setDataParams(DataParamsType) }.
   * @return DataParams finded by given Index | null.
   */
  public DataParamsType getDataParams(int Index) {
    if (Index > _$DataParamsCount || Index < 1) {
      return null;
    } else {
      return (DataParamsType) DataParams.get(Integer.toString(Index));
    }
  }

  /**
   * Deletes DataParams by given index.
   * 
   * @param Index
   *          index of {@link #getDataParams(int) }.
   * @return true | false.
   */
  public boolean removeDataParams(int Index) {
    if (Index > _$DataParamsCount || Index < 1) {
      return false;
    } else {
      DataParams.remove(Integer.toString(Index));
      DataParamsType DataParamsTypeClass = null;
      for (int nindex = Index + 1; nindex <= _$DataParamsCount; nindex++) {
        DataParamsTypeClass = (DataParamsType) DataParams.get(Integer
            .toString(nindex));
        DataParams.remove(Integer.toString(nindex));
        DataParams.put(Integer.toString(nindex - 1), DataParamsTypeClass);
      }
      _$DataParamsCount--;
      return true;
    }

  }

  /**
   * Setter method for element {@link SourceDesc}.
   * 
   * @param SourceDesc
   *          {@link #setsourceDesc)  parameter.
   */
  public void setsourceDesc(java.lang.String SourceDesc) {
    this.SourceDesc = SourceDesc;
  }

  /**
   * Getter method for element {@link SourceDesc}.
   * 
   * @return SourceDesc {@link #setsourceDesc)returned to the user.
   */
  public String getsourceDesc() {
    return SourceDesc;
  }

  /**
   * Getter method for element {@link DataParams }. <br>
   * Get the number of DataParams Elements.
   * 
   * @return int {@value}, the number of DataParams Elements.
   */
  public int get_$DataParamsCount() {
    return _$DataParamsCount;
  }

  /**
   * Getter method for element {@link DataParams }. <br>
   * Get all the DataParams Elements.
   * 
   * @return HashMap all the DataParams Elements.
   */
  public java.util.HashMap get_$AllDataParams() {
    return DataParams;
  }

  /**
   * Getter method for element {@link MastSource }. <br>
   * Get the number of MastSource Elements.
   * 
   * @return int {@value}, the number of MastSource Elements.
   */
  public int get_$MastSourceCount() {
    return _$MastSourceCount;
  }

  /**
   * Getter method for element {@link MastSource }. <br>
   * Get all the MastSource Elements.
   * 
   * @return HashMap all the MastSource Elements.
   */
  public java.util.HashMap get_$AllMastSource() {
    return MastSource;
  }

}
