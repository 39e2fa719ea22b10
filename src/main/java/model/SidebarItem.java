package model;

public class SidebarItem {
}
